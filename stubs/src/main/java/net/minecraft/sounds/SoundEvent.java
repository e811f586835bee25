// Stand-in for the game's sound, by its location.
package net.minecraft.sounds;

public record SoundEvent(String location) {
}
