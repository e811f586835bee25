// Stand-in for Bukkit's event posted when a chunk's entities unload.
package org.bukkit.event.world;

import org.bukkit.event.Event;

public class EntitiesUnloadEvent extends Event {
}
