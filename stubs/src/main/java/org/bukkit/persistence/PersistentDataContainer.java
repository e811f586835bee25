// Stand-in for Bukkit's persistent data: typed values by key.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <C> void set(NamespacedKey key, PersistentDataType<C> type, C value) {
        values.put(key, value);
    }

    /** Null when the key is missing or holds another type. */
    public <C> C get(NamespacedKey key, PersistentDataType<C> type) {
        Object value = values.get(key);
        return type.type().isInstance(value) ? type.type().cast(value) : null;
    }

    public void copyTo(PersistentDataContainer other) {
        other.values.putAll(values);
    }
}
