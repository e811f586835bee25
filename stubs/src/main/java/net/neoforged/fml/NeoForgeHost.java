// Stand-in for NeoForge and the dedicated server: starts one mod in a run folder, runs console commands, stops.
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class NeoForgeHost {
    public final MinecraftServer server;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Creates the mod class with a mod bus and its container, registers commands and starts the server. */
    public NeoForgeHost(Path runFolder, String modClassName) throws ReflectiveOperationException {
        server = new MinecraftServer(runFolder);
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        Class.forName(modClassName).getConstructor(IEventBus.class, ModContainer.class)
                .newInstance(BusBuilder.builder().build(), new ModContainer());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    /** Posts the command event, runs the command, printing its error, then the tasks it queued. */
    public void runCommand(CommandSourceStack source, String line) {
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        NeoForge.EVENT_BUS.post(new CommandEvent(parse));
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
        server.runAllTasks();
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    /** Arguments: the mod class, then the run folder (default "run"). Console lines run at permission level 4. */
    public static void main(String[] args) throws Exception {
        NeoForgeHost host = new NeoForgeHost(Path.of(args.length > 1 ? args[1] : "run"), args[0]);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (!line.isBlank()) host.runCommand(new CommandSourceStack(host.server, 4), line.trim());
        }
        host.stop();
    }
}
