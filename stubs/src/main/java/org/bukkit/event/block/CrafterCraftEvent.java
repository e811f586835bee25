// Stand-in for Paper's event posted when a crafter block crafts.
package org.bukkit.event.block;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class CrafterCraftEvent extends Event {
    private final ItemStack result;

    public CrafterCraftEvent(ItemStack result) {
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }
}
