// Stand-in for the game's menu slot.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    private ItemStack item = ItemStack.EMPTY;

    public ItemStack getItem() {
        return item;
    }

    public void setByPlayer(ItemStack stack) {
        item = stack;
    }

    /**
     * No container to mark.
     */
    public void setChanged() {
    }
}
