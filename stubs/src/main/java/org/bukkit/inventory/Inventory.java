// Stand-in for Bukkit's inventory: its holder and its slots, empty ones null.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] contents;
    private final InventoryHolder holder;

    public Inventory(int size, InventoryHolder holder) {
        this.contents = new ItemStack[size];
        this.holder = holder;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** The slots themselves, so a stack taken from here is the one in the inventory. */
    public ItemStack[] getContents() {
        return contents;
    }

    public void addItem(ItemStack stack) {
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] == null) {
                contents[slot] = stack;
                return;
            }
        }
    }
}
