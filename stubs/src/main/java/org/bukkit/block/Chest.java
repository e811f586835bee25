// Stand-in for Bukkit's chest block: its place and 27-slot inventory, shared by both halves of a large chest.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest implements BlockState, InventoryHolder {
    private final Location location;
    Inventory inventory = new Inventory(27, this);

    public Chest(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
