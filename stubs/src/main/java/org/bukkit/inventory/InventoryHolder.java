// Stand-in for Bukkit's inventory owner.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
