// Stand-in for the game's block kind.
package net.minecraft.world.level.block;

public class Block {
}
