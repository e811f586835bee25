// Stand-in for Bukkit's event posted when a player takes a crafting result.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class CraftItemEvent extends Event {
    private final ItemStack currentItem;
    private final Entity whoClicked;

    public CraftItemEvent(ItemStack currentItem, Entity whoClicked) {
        this.currentItem = currentItem;
        this.whoClicked = whoClicked;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }
}
