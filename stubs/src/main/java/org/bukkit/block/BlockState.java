// Stand-in for Bukkit's block state: what a block is, here a chest.
package org.bukkit.block;

public interface BlockState {
}
