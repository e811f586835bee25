// Stand-in for Bukkit's materials.
package org.bukkit;

public enum Material {
    MACE
}
