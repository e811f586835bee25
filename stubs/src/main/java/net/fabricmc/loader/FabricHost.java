// Stand-in for Fabric Loader and the dedicated server: runs fabric.mod.json's main entry points, then console commands.
package net.fabricmc.loader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.yaml.snakeyaml.Yaml;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;

public class FabricHost {
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    @SuppressWarnings("unchecked")
    public FabricHost() throws Exception {
        Map<String, Object> metadata;
        try (InputStream in = FabricHost.class.getResourceAsStream("/fabric.mod.json")) {
            metadata = new Yaml().load(in);
        }
        Map<String, List<String>> entrypoints = (Map<String, List<String>>) metadata.get("entrypoints");
        // Takes each main entry as a plain class name; Fabric Loader also accepts adapter objects
        // there.
        for (String className : entrypoints.get("main")) {
            ((ModInitializer) Class.forName(className).getConstructor().newInstance()).onInitialize();
        }
        // Passes null for registry access and environment, which Fabric API supplies; listeners
        // reading them get null.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
    }

    /** Runs the command, printing its error. */
    public void runCommand(class_2168 source, String line) {
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }

    /** Console lines run at permission level 4. */
    public static void main(String[] args) throws Exception {
        FabricHost host = new FabricHost();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (!line.isBlank()) host.runCommand(new class_2168(4), line.trim());
        }
    }
}
