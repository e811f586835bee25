// Stand-in for Bukkit's entity: where it is.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A class here; Bukkit's is an interface.
 */
public class Entity {
    private final Location location;

    public Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }
}
