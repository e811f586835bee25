// Stand-in for the game's entity under its Fabric runtime name; discarding it marks it removed.
package net.minecraft;

public class class_1297 {
    public boolean removed;

    public void method_31472() {
        removed = true;
    }
}
