// Stand-in for Bukkit's large chest: two chests sharing one 54-slot inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Has no getRightSide, unlike Bukkit's DoubleChest.
 */
public class DoubleChest implements InventoryHolder {
    private final Chest left;
    private final Inventory inventory = new Inventory(54, this);

    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        left.inventory = inventory;
        right.inventory = inventory;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
