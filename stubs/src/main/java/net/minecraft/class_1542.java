// Stand-in for the game's dropped item under its Fabric runtime name.
package net.minecraft;

public class class_1542 extends class_1297 {
    private final class_2338 pos;
    private final class_1799 stack;

    public class_1542(class_2338 pos, class_1799 stack) {
        this.pos = pos;
        this.stack = stack;
    }

    public class_1799 method_6983() {
        return stack;
    }

    public class_2338 method_24515() {
        return pos;
    }
}
