// Stand-in for the game's block entity, here a chest: a 27-slot container at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public class BlockEntity extends Container {
    private final Level level;
    private final BlockPos pos;

    public BlockEntity(Level level, BlockPos pos) {
        super(27);
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
