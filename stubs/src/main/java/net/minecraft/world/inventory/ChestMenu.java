// Stand-in for the game's chest menu over its container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }
}
