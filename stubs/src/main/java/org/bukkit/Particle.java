// Stand-in for Bukkit's particles.
package org.bukkit;

public enum Particle {
    FIREWORK, HAPPY_VILLAGER, END_ROD, CRIT, ENCHANT, TOTEM_OF_UNDYING
}
