// Stand-in for the game's items.
package net.minecraft.world.item;

public class Items {
    public static final Item MACE = new Item();
    public static final Item BREEZE_ROD = new Item();
    public static final Item HEAVY_CORE = new Item();
}
