// Stand-in for the game's item data component key.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
