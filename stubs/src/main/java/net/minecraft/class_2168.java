// Stand-in for the game's command source under its Fabric runtime name; what it is told is printed.
package net.minecraft;

import java.util.function.Supplier;

public class class_2168 {
    private final int permissionLevel;

    public class_2168(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        System.out.println(message.get());
    }
}
