// Stand-in for Bukkit's world: its name and loaded entities; particles are printed.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

public class World {
    public final List<Entity> entities = new ArrayList<>();
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Prints only, where Bukkit shows the particles to players; the offsets and extra go
        // unused.
        System.out.println("particles " + particle + " x" + count + " at " + location);
    }
}
