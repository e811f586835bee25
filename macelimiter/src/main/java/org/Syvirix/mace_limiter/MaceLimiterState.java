/*
 * Keeps one non-negative count of active maces for the loaded world and stores it as a single
 * active-maces line in the world's data folder. load creates the file with 0 when it is missing
 * and otherwise reads the count back. The counter methods change only memory, so callers must call
 * save to persist a change.
 */
package org.Syvirix.mace_limiter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/** Server-only persistent state stored in the world save directory. */
public class MaceLimiterState {
    private static final String FILE_NAME = "mace_limiter_state.yml";

    /**
     * The constructor and decrement clamp this at 0.
     */
    private int activeMaces;

    private MaceLimiterState(int activeMaces) {
        this.activeMaces = Math.max(0, activeMaces);
    }

    public static MaceLimiterState empty() {
        return new MaceLimiterState(0);
    }

    /**
     * A missing file is created with 0 straight away. If several active-maces lines exist, the
     * last valid one wins. An unparseable value is logged and leaves count as it was, and a
     * negative number becomes 0 in the constructor. An IOException while creating the folder or
     * reading gives an empty state.
     */
    public static MaceLimiterState load(MinecraftServer server, Logger logger) {
        Path path = statePath(server);
        try {
            Files.createDirectories(path.getParent());
            if (Files.notExists(path)) {
                MaceLimiterState state = empty();
                state.save(server, logger);
                return state;
            }

            int count = 0;
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String clean = stripComment(line).trim();
                if (clean.isEmpty() || !clean.contains(":")) continue;

                String[] pieces = clean.split(":", 2);
                if (!"active-maces".equalsIgnoreCase(pieces[0].trim())) continue;

                try {
                    count = Integer.parseInt(pieces[1].trim());
                } catch (NumberFormatException ignored) {
                    logger.warn("Invalid active-maces value '{}' in {}. Using 0.", pieces[1].trim(), path);
                }
            }
            return new MaceLimiterState(count);
        } catch (IOException e) {
            logger.error("Failed to load mace limiter state from {}.", path, e);
            return empty();
        }
    }

    /**
     * Overwrites the file with the single line. Errors are logged, not thrown, so the in-memory
     * count is kept either way.
     */
    public void save(MinecraftServer server, Logger logger) {
        Path path = statePath(server);
        try {
            Files.createDirectories(path.getParent());
            String body = "active-maces: " + activeMaces + System.lineSeparator();
            Files.writeString(path, body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Failed to save mace limiter state to {}.", path, e);
        }
    }

    public int getActiveMaces() { return activeMaces; }

    public void increment() {
        increment(1);
    }
    /**
     * A negative amount is treated as 0, so increment(-2) changes nothing.
     */
    public void increment(int amount) {
        activeMaces += Math.max(0, amount);
    }
    public void decrement() { decrement(1); }
    /**
     * Stops at zero: with 3 active, decrement(5) leaves 0, not -2; a negative amount changes
     * nothing.
     */
    public void decrement(int amount) {
        activeMaces = Math.max(0, activeMaces - Math.max(0, amount));
    }
    public void reset() { activeMaces = 0; }

    /**
     * Stored in the world save's data folder, so each world keeps its own count, while config.yml
     * sits in the server directory.
     */
    private static Path statePath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(FILE_NAME);
    }

    private static String stripComment(String line) {
        int idx = line.indexOf('#');
        return idx >= 0 ? line.substring(0, idx) : line;
    }
}
