// Stand-in for the game's blocks under their Fabric runtime names.
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_46797 = new class_2248();
}
