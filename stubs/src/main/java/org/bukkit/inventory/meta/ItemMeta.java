// Stand-in for Bukkit's item meta: its persistent data.
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private final PersistentDataContainer container = new PersistentDataContainer();

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    /**
     * Bukkit calls this clone(); here only persistent data is copied.
     */
    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        container.copyTo(copy.container);
        return copy;
    }
}
