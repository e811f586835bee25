// Stand-in for Bukkit's static access to the running server.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static PaperHost server;

    static void setServer(PaperHost host) {
        server = host;
    }

    public static PaperHost getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static List<Player> getOnlinePlayers() {
        return server.players;
    }

    public static List<World> getWorlds() {
        return server.worlds;
    }

    /**
     * No player receives it here; Bukkit also sends the message to each online player.
     */
    public static void broadcastMessage(String message) {
        System.out.println(ChatColor.stripColor(message));
    }
}
