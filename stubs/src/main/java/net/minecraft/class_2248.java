// Stand-in for the game's block kind under its Fabric runtime name.
package net.minecraft;

public class class_2248 {
}
