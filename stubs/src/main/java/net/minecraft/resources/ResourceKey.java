// Stand-in for the game's registry key, by its location.
package net.minecraft.resources;

public record ResourceKey<T>(String location) {
}
