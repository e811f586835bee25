// Stand-in for Bukkit's persistent data types.
package org.bukkit.persistence;

public record PersistentDataType<C>(Class<C> type) {
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
}
