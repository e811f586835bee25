// Stand-in for Bukkit's player: name, granted permissions, inventory, ender chest and cursor; what it is shown is printed.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class Player extends Entity implements CommandSender, InventoryHolder {
    public final Set<String> permissions = new HashSet<>();
    private final String name;
    private final Inventory inventory = new Inventory(36, this);
    private final Inventory enderChest = new Inventory(27, this);
    private ItemStack cursor;

    public Player(String name, Location location) {
        super(location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only names added to permissions count; Bukkit also grants defaults and gives operators
        // more.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + ChatColor.stripColor(message));
    }

    public void sendActionBar(String message) {
        System.out.println("[action bar " + name + "] " + ChatColor.stripColor(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Printed, not played; volume and pitch are ignored.
        System.out.println("sound " + sound + " at " + location);
    }
}
