// Stand-in for the game's item kind under its Fabric runtime name.
package net.minecraft;

public class class_1792 {
}
