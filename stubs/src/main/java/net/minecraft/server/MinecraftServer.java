// Stand-in for the game's dedicated server: its folders, one level, the players and queued tasks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.class_3324;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path serverDirectory;
    private final ServerLevel overworld = new ServerLevel(new ResourceKey<>("minecraft:overworld"));
    private final PlayerList playerList = new PlayerList();
    private final class_3324 playerManager = new class_3324();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean runningTask;
    private int tickCount;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** On the server thread this runs the task at once, unless a queued task is running: then it queues it. */
    public void execute(Runnable task) {
        if (runningTask) tasks.add(task);
        else task.run();
    }

    /** Queues a task; the server runs it once the current command is done. */
    public void schedule(TickTask task) {
        tasks.add(task);
    }

    public int getTickCount() {
        return tickCount;
    }

    public void runAllTasks() {
        runningTask = true;
        while (!tasks.isEmpty()) tasks.poll().run();
        runningTask = false;
        tickCount++;
    }

    public class_3324 method_3760() {
        return playerManager;
    }
}
