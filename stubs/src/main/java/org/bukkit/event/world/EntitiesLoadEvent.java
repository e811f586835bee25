// Stand-in for Bukkit's event posted when a chunk's entities load.
package org.bukkit.event.world;

import org.bukkit.event.Event;

public class EntitiesLoadEvent extends Event {
}
