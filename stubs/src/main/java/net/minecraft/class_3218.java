// Stand-in for the game's server world under its Fabric runtime name: its server and placed blocks.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class class_3218 {
    public final Map<class_2338, class_2248> blocks = new HashMap<>();
    private final MinecraftServer server;

    public class_3218(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public class_2680 method_8320(class_2338 pos) {
        return new class_2680(blocks.get(pos));
    }
}
