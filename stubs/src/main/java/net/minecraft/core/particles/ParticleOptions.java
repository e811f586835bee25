// Stand-in for the game's particle to send.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
