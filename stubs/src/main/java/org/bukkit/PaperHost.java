// Stand-in for the Paper server: loads the plugin plugin.yml names, advances ticks and runs console commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class PaperHost {
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final List<Player> players = new ArrayList<>();
    public final List<World> worlds = new ArrayList<>(List.of(new World("world")));
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private final Map<String, Command> commands = new HashMap<>();
    private final JavaPlugin plugin;

    /** Reads plugin.yml, registers its commands, creates its main class with data folder plugins/<name> and enables it. */
    @SuppressWarnings("unchecked")
    public PaperHost(Path runFolder) throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = PaperHost.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<Object, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command.toString(), new Command(command.toString()));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(name, runFolder.resolve("plugins").resolve(name).toFile());
        // No onLoad call comes first here, as it does on Paper.
        plugin.onEnable();
    }

    public Command getPluginCommand(String name) {
        return commands.get(name);
    }

    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        // The label must match exactly; aliases and other letter case are not looked up, unlike
        // Paper's command map.
        Command command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What pressing tab at the end of this line offers; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = commands.get(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Argument: the run folder (default "run"). Each console line runs with every permission, then one tick passes. */
    public static void main(String[] args) throws Exception {
        PaperHost server = new PaperHost(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (!line.isBlank()) server.dispatchCommand(server.console, line.trim());
            // Time moves only here, one tick per console line, not twenty a second as on a running
            // server.
            server.scheduler.tick();
        }
        server.stop();
    }
}
