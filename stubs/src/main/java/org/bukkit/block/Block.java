// Stand-in for Bukkit's block: its state.
package org.bukkit.block;

public class Block {
    private final BlockState state;

    public Block(BlockState state) {
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }
}
