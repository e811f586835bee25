// Stand-in for the game's entity: id, level, position and why it was removed.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    private RemovalReason removalReason;

    public Entity(Level level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void discard() {
        setRemoved(RemovalReason.DISCARDED);
    }

    /**
     * Only records the reason here; the game also takes the entity out of its level.
     */
    public void setRemoved(RemovalReason reason) {
        removalReason = reason;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION
    }
}
