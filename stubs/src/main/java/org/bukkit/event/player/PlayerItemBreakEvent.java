// Stand-in for Bukkit's event posted when a player's item breaks.
package org.bukkit.event.player;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerItemBreakEvent extends Event {
    private final ItemStack brokenItem;

    public PlayerItemBreakEvent(ItemStack brokenItem) {
        this.brokenItem = brokenItem;
    }

    public ItemStack getBrokenItem() {
        return brokenItem;
    }
}
