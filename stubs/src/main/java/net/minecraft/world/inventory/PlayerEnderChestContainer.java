// Stand-in for the game's ender chest: 27 slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class PlayerEnderChestContainer extends Container {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
