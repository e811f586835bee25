/*
 * Holds the server's mace limit and the look of craft broadcasts and effects, and converts them to
 * and from a flat "key: value" text file. load reads each line into a map with lowercased keys and
 * takes the limit from mace-limit. It then picks a VisualPreset from preset and builds the
 * Presentation either from a fixed preset table or, for custom, from the custom.* keys with the
 * custom table as fallback. save and the first-run path of load both write through serialize,
 * which emits every key so the file can be read back. Config and Presentation have only final
 * fields, so changes produce new objects through withLimit and withPreset.
 */
package org.Syvirix.mace_limiter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/** Server-only configuration persisted in config/mace_limiter/config.yml. */
public class Config {
    /**
     * Name of the file under config/mace_limiter in the server directory; configPath joins the
     * parts.
     */
    private static final String FILE_NAME = "config.yml";
    /**
     * Limit used for a fresh config and when mace-limit is missing or is not an integer.
     */
    private static final int DEFAULT_MACE_LIMIT = 10;

    /**
     * Named look for announcements and effects; each constant maps to the lowercase word written
     * after "preset:" in the file.
     */
    public enum VisualPreset {
        CLASSIC("classic"),
        FIREWORKS("fireworks"),
        ROYAL("royal"),
        ARCANE("arcane"),
        MINIMAL("minimal"),
        CUSTOM("custom");

        private final String configValue;
        VisualPreset(String configValue) { this.configValue = configValue; }
        public String configValue() { return configValue; }

        /**
         * Matches after trimming and lowercasing, so " Royal " gives ROYAL; null or an unknown
         * word such as "neon" falls back to CLASSIC instead of failing the load.
         */
        public static VisualPreset fromConfigValue(String raw) {
            if (raw == null) return CLASSIC;
            String normalized = raw.trim().toLowerCase(Locale.ROOT);
            for (VisualPreset value : values()) {
                if (value.configValue.equals(normalized)) return value;
            }
            return CLASSIC;
        }
    }

    /** Presentation options used by broadcasts and particle effects. */
    public static final class Presentation {
        /**
         * Message flags and templates; templates use & colour codes and the {prefix}, {player},
         * {count}, {active} and {limit} placeholders that serialize lists in the file.
         */
        private final boolean announceCrafted;
        private final boolean announceLimitReached;
        private final String prefix;
        private final String craftedMessage;
        private final String limitReachedMessage;
        private final boolean actionbarEnabled;
        private final String actionbarMessage;
        private final String playerColor;
        private final String countColor;
        private final String metaColor;
        private final boolean effectsEnabled;
        private final String primaryParticle;
        private final String secondaryParticle;
        private final String sound;
        /**
         * Effect tuning numbers; the constructor clamps them, so a negative value from the file is
         * never stored.
         */
        private final int primaryParticleCount;
        private final int secondaryParticleCount;
        private final double spreadXz;
        private final double spreadY;
        private final double speed;
        private final float soundVolume;
        private final float soundPitch;

        /**
         * Private, so instances come only from forPreset or fromCustomEntries. Text fields are
         * stored unchanged, while numbers are clamped: a primary count of 0 becomes 1, a secondary
         * count of -5 becomes 0, and spreads, speed, volume and pitch have a floor of 0.
         */
        private Presentation(
                boolean announceCrafted,
                boolean announceLimitReached,
                String prefix,
                String craftedMessage,
                String limitReachedMessage,
                boolean actionbarEnabled,
                String actionbarMessage,
                String playerColor,
                String countColor,
                String metaColor,
                boolean effectsEnabled,
                String primaryParticle,
                String secondaryParticle,
                String sound,
                int primaryParticleCount,
                int secondaryParticleCount,
                double spreadXz,
                double spreadY,
                double speed,
                float soundVolume,
                float soundPitch
        ) {
            this.announceCrafted = announceCrafted;
            this.announceLimitReached = announceLimitReached;
            this.prefix = prefix;
            this.craftedMessage = craftedMessage;
            this.limitReachedMessage = limitReachedMessage;
            this.actionbarEnabled = actionbarEnabled;
            this.actionbarMessage = actionbarMessage;
            this.playerColor = playerColor;
            this.countColor = countColor;
            this.metaColor = metaColor;
            this.effectsEnabled = effectsEnabled;
            this.primaryParticle = primaryParticle;
            this.secondaryParticle = secondaryParticle;
            this.sound = sound;
            // The primary count keeps a floor of 1, but the secondary count may be 0, and
            // MINIMAL's 0 passes through unchanged.
            this.primaryParticleCount = Math.max(1, primaryParticleCount);
            this.secondaryParticleCount = Math.max(0, secondaryParticleCount);
            this.spreadXz = Math.max(0.0D, spreadXz);
            this.spreadY = Math.max(0.0D, spreadY);
            this.speed = Math.max(0.0D, speed);
            this.soundVolume = Math.max(0.0f, soundVolume);
            this.soundPitch = Math.max(0.0f, soundPitch);
        }

        /**
         * Builds the fixed value set for a preset, with arguments in constructor order from the
         * two announce flags through sound volume and pitch. The switch covers every constant, so
         * a null preset is the only input that fails here; Config's constructor and withPreset
         * replace null with CLASSIC before calling it.
         */
        public static Presentation forPreset(VisualPreset preset) {
            return switch (preset) {
                case CLASSIC -> new Presentation(
                        true,
                        true,
                        "&8[&b&lMaceLimiter&8] &7",
                        "{prefix}&6{player}&7 crafted &e{count}&7! &d({active}/{limit})",
                        "{prefix}&cMace limit reached! Recipe is now disabled. &d({active}/{limit})",
                        true,
                        "&aMace crafted!",
                        "gold",
                        "yellow",
                        "light_purple",
                        true,
                        "totem",
                        "firework",
                        "toast",
                        24,
                        12,
                        0.5D,
                        0.7D,
                        0.05D,
                        0.75f,
                        1.1f
                );
                case FIREWORKS -> new Presentation(
                        true,
                        true,
                        "&8[&d&lCelebration&8] &7",
                        "{prefix}&b{player}&7 forged &d{count}&7! &f({active}/{limit})",
                        "{prefix}&5No more maces can be forged right now! &f({active}/{limit})",
                        true,
                        "&dForge complete!",
                        "aqua",
                        "light_purple",
                        "white",
                        true,
                        "firework",
                        "happy_villager",
                        "levelup",
                        36,
                        20,
                        0.7D,
                        0.9D,
                        0.08D,
                        1.0f,
                        1.15f
                );
                case ROYAL -> new Presentation(
                        true,
                        true,
                        "&8[&6&lRoyal Forge&8] &7",
                        "{prefix}&6{player}&7 claimed &e{count}&7. &6({active}/{limit})",
                        "{prefix}&cThe royal armory is full. &6({active}/{limit})",
                        true,
                        "&6Royal craft!",
                        "gold",
                        "yellow",
                        "gold",
                        true,
                        "totem",
                        "end_rod",
                        "amethyst",
                        28,
                        10,
                        0.4D,
                        0.8D,
                        0.03D,
                        0.9f,
                        0.9f
                );
                case ARCANE -> new Presentation(
                        true,
                        true,
                        "&8[&5&lArcane Forge&8] &7",
                        "{prefix}&d{player}&7 summoned &5{count}&7. &d({active}/{limit})",
                        "{prefix}&5Arcane capacity reached. &d({active}/{limit})",
                        true,
                        "&5Arcane surge!",
                        "light_purple",
                        "dark_purple",
                        "light_purple",
                        true,
                        "enchant",
                        "end_rod",
                        "trident_return",
                        30,
                        16,
                        0.6D,
                        0.9D,
                        0.02D,
                        0.8f,
                        1.3f
                );
                // MINIMAL turns off the action bar and effects and sets the secondary count to 0,
                // but still fills in particle and sound names.
                case MINIMAL -> new Presentation(
                        true,
                        true,
                        "&8[&7MaceLimiter&8] &7",
                        "{prefix}{player} crafted {count}. ({active}/{limit})",
                        "{prefix}Limit reached. ({active}/{limit})",
                        false,
                        "",
                        "white",
                        "white",
                        "gray",
                        false,
                        "totem",
                        "firework",
                        "toast",
                        8,
                        0,
                        0.2D,
                        0.2D,
                        0.01D,
                        0.5f,
                        1.0f
                );
                // CUSTOM is the fallback table for fromCustomEntries: any custom.* key missing
                // from the file takes its value here. Its colours, particles, sound and numbers
                // equal CLASSIC's, but its crafted and limit messages are plainer.
                case CUSTOM -> new Presentation(
                        true,
                        true,
                        "&8[&b&lMaceLimiter&8] &7",
                        "{prefix}{player} crafted {count}. ({active}/{limit})",
                        "{prefix}Mace limit reached. ({active}/{limit})",
                        true,
                        "&aMace crafted!",
                        "gold",
                        "yellow",
                        "light_purple",
                        true,
                        "totem",
                        "firework",
                        "toast",
                        24,
                        12,
                        0.5D,
                        0.7D,
                        0.05D,
                        0.75f,
                        1.1f
                );
            };
        }

        /**
         * Reads the lowercased key map built by load. A string key missing from the map takes the
         * CUSTOM value, but an empty value in the file counts as present and is kept as "".
         * Booleans go through parseBoolean and numbers through parseInt or parseDouble. Volume and
         * pitch are parsed as doubles and narrowed to float. The two announce flags come from the
         * top-level keys without the "custom." prefix.
         */
        public static Presentation fromCustomEntries(Map<String, String> entries, Logger logger) {
            Presentation defaults = forPreset(VisualPreset.CUSTOM);
            return new Presentation(
                    parseBoolean(entries.get("announce-crafted"), defaults.announceCrafted),
                    parseBoolean(entries.get("announce-limit-reached"), defaults.announceLimitReached),
                    entries.getOrDefault("custom.prefix", defaults.prefix),
                    entries.getOrDefault("custom.crafted-message", defaults.craftedMessage),
                    entries.getOrDefault("custom.limit-message", defaults.limitReachedMessage),
                    parseBoolean(entries.get("custom.actionbar-enabled"), defaults.actionbarEnabled),
                    entries.getOrDefault("custom.actionbar-message", defaults.actionbarMessage),
                    entries.getOrDefault("custom.player-color", defaults.playerColor),
                    entries.getOrDefault("custom.count-color", defaults.countColor),
                    entries.getOrDefault("custom.meta-color", defaults.metaColor),
                    parseBoolean(entries.get("custom.effects-enabled"), defaults.effectsEnabled),
                    entries.getOrDefault("custom.primary-particle", defaults.primaryParticle),
                    entries.getOrDefault("custom.secondary-particle", defaults.secondaryParticle),
                    entries.getOrDefault("custom.sound", defaults.sound),
                    parseInt(entries.get("custom.primary-count"), defaults.primaryParticleCount, logger, "custom.primary-count"),
                    parseInt(entries.get("custom.secondary-count"), defaults.secondaryParticleCount, logger, "custom.secondary-count"),
                    parseDouble(entries.get("custom.spread-xz"), defaults.spreadXz, logger, "custom.spread-xz"),
                    parseDouble(entries.get("custom.spread-y"), defaults.spreadY, logger, "custom.spread-y"),
                    parseDouble(entries.get("custom.speed"), defaults.speed, logger, "custom.speed"),
                    (float) parseDouble(entries.get("custom.sound-volume"), defaults.soundVolume, logger, "custom.sound-volume"),
                    (float) parseDouble(entries.get("custom.sound-pitch"), defaults.soundPitch, logger, "custom.sound-pitch")
            );
        }

        /**
         * Accepts "true" or "yes" in any case, or "1", as true. Any other non-null text, such as
         * "on" or "false", gives false; the fallback applies only when the key is absent.
         */
        private static boolean parseBoolean(String raw, boolean fallback) {
            if (raw == null) return fallback;
            return "true".equalsIgnoreCase(raw.trim()) || "yes".equalsIgnoreCase(raw.trim()) || "1".equals(raw.trim());
        }

        /**
         * Trims before parsing, so " 30 " gives 30; text such as "30.5" is logged with its key and
         * replaced by the fallback.
         */
        private static int parseInt(String raw, int fallback, Logger logger, String key) {
            if (raw == null) return fallback;
            try {
                return Integer.parseInt(raw.trim());
            } catch (NumberFormatException ignored) {
                logger.warn("Invalid integer for '{}': '{}'. Using {}.", key, raw, fallback);
                return fallback;
            }
        }

        /**
         * Same pattern for decimals: "0.8" parses, while "fast" logs a warning and returns the
         * fallback. Range limits are applied afterwards by the constructor's clamps.
         */
        private static double parseDouble(String raw, double fallback, Logger logger, String key) {
            if (raw == null) return fallback;
            try {
                return Double.parseDouble(raw.trim());
            } catch (NumberFormatException ignored) {
                logger.warn("Invalid number for '{}': '{}'. Using {}.", key, raw, fallback);
                return fallback;
            }
        }

        public boolean announceCrafted() { return announceCrafted; }
        public boolean announceLimitReached() { return announceLimitReached; }
        public String prefix() { return prefix; }
        public String craftedMessage() { return craftedMessage; }
        public String limitReachedMessage() { return limitReachedMessage; }
        public boolean actionbarEnabled() { return actionbarEnabled; }
        public String actionbarMessage() { return actionbarMessage; }
        public String playerColor() { return playerColor; }
        public String countColor() { return countColor; }
        public String metaColor() { return metaColor; }
        public boolean effectsEnabled() { return effectsEnabled; }
        public String primaryParticle() { return primaryParticle; }
        public String secondaryParticle() { return secondaryParticle; }
        public String sound() { return sound; }
        public int primaryParticleCount() { return primaryParticleCount; }
        public int secondaryParticleCount() { return secondaryParticleCount; }
        public double spreadXz() { return spreadXz; }
        public double spreadY() { return spreadY; }
        public double speed() { return speed; }
        public float soundVolume() { return soundVolume; }
        public float soundPitch() { return soundPitch; }

        /**
         * Prints only the three on/off flags, so Config.toString stays short.
         */
        @Override
        public String toString() {
            return "Presentation{" +
                    "announceCrafted=" + announceCrafted +
                    ", announceLimitReached=" + announceLimitReached +
                    ", effectsEnabled=" + effectsEnabled +
                    '}';
        }
    }

    /**
     * At least 1 after the constructor, whatever value load or withLimit passes in.
     */
    private final int maceLimit;
    private final VisualPreset preset;
    private final Presentation presentation;

    /**
     * Normalises its input: a limit of 0 or -3 becomes 1, a null preset becomes CLASSIC, and a
     * null presentation is rebuilt from that preset's table.
     */
    public Config(int maceLimit, VisualPreset preset, Presentation presentation) {
        this.maceLimit = Math.max(1, maceLimit);
        this.preset = preset == null ? VisualPreset.CLASSIC : preset;
        this.presentation = presentation == null ? Presentation.forPreset(this.preset) : presentation;
    }

    public int maceLimit() { return maceLimit; }
    public VisualPreset preset() { return preset; }
    public Presentation presentation() { return presentation; }

    /**
     * CLASSIC preset with a limit of 10; used on first run and whenever the file cannot be read.
     */
    public static Config defaultConfig() {
        VisualPreset preset = VisualPreset.CLASSIC;
        return new Config(DEFAULT_MACE_LIMIT, preset, Presentation.forPreset(preset));
    }

    /**
     * Copies the preset and presentation and passes the new value through the constructor clamp,
     * so withLimit(0) yields a limit of 1.
     */
    public Config withLimit(int newLimit) {
        return new Config(newLimit, preset, presentation);
    }

    /**
     * Switching to CUSTOM keeps the current presentation, so moving from ROYAL to CUSTOM starts
     * custom with ROYAL's values. Any other preset, or null (which becomes CLASSIC), replaces the
     * presentation with that preset's table.
     */
    public Config withPreset(VisualPreset newPreset) {
        VisualPreset effectivePreset = newPreset == null ? VisualPreset.CLASSIC : newPreset;
        Presentation nextPresentation = effectivePreset == VisualPreset.CUSTOM
                ? presentation
                : Presentation.forPreset(effectivePreset);
        return new Config(maceLimit, effectivePreset, nextPresentation);
    }

    /**
     * Creates the config folder if needed. If the file is absent, it writes the default contents
     * and returns the defaults without reading anything back. Otherwise it parses every line first
     * and only then chooses the presentation, so the preset line may appear before or after the
     * custom.* keys. An IOException from creating the folder, writing or reading is logged and
     * yields the defaults.
     */
    public static Config load(MinecraftServer server, Logger logger) {
        Path path = configPath(server);
        try {
            Files.createDirectories(path.getParent());
            if (Files.notExists(path)) {
                Files.writeString(path, defaultFileContents(), StandardCharsets.UTF_8);
                return defaultConfig();
            }

            // Starts at the default, so a file with no mace-limit line still gets 10.
            int limit = DEFAULT_MACE_LIMIT;
            Map<String, String> entries = new HashMap<>();

            // Later lines win: a repeated key overwrites its map entry, and a repeated mace-limit
            // line overwrites limit.
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                // A line that is all comment or blank becomes empty and is skipped, as is any line
                // without a colon.
                String clean = stripComment(line).trim();
                if (clean.isEmpty() || !clean.contains(":")) continue;

                // Splits at the first colon only, so a value that itself contains a colon, such as
                // a:b, stays whole.
                String[] pieces = clean.split(":", 2);
                String key = pieces[0].trim();
                String value = pieces[1].trim();
                // The length check keeps a lone '"' as it is. It both starts and ends with a
                // quote, but substring(1, 0) would throw. The escapes serialize adds are undone.
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
                }
                // Keys are lowercased so later lookups ignore case; values keep their case.
                entries.put(key.toLowerCase(Locale.ROOT), value);

                // mace-limit is parsed here rather than from the map. A value like "abc" is logged
                // and resets limit to 10, and a negative number is later raised to 1 by the
                // constructor.
                if ("mace-limit".equalsIgnoreCase(key)) {
                    try {
                        limit = Integer.parseInt(value);
                    } catch (NumberFormatException ignored) {
                        logger.warn("Invalid mace-limit '{}' in {}, using {}", value, path, DEFAULT_MACE_LIMIT);
                        limit = DEFAULT_MACE_LIMIT;
                    }
                }
            }

            // A missing preset key passes null and gives CLASSIC. For any preset but custom, the
            // presentation comes only from forPreset, so the custom.* and announce lines are not
            // read.
            VisualPreset preset = VisualPreset.fromConfigValue(entries.get("preset"));
            Presentation presentation = preset == VisualPreset.CUSTOM
                    ? Presentation.fromCustomEntries(entries, logger)
                    : Presentation.forPreset(preset);

            return new Config(limit, preset, presentation);
        } catch (IOException e) {
            logger.error("Failed to read {}. Using defaults.", path, e);
            return defaultConfig();
        }
    }

    /**
     * Replaces the file with the serialized config. It returns the same object whether the write
     * succeeds or fails, so the caller keeps using it in memory; a failure is only logged.
     */
    public static Config save(MinecraftServer server, Logger logger, Config updated) {
        Path path = configPath(server);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, serialize(updated), StandardCharsets.UTF_8);
            return updated;
        } catch (IOException e) {
            logger.error("Failed to write {}. Keeping current config in memory.", path, e);
            return updated;
        }
    }

    /**
     * Resolves config/mace_limiter/config.yml under the server directory; load and save both use
     * it, so they touch the same file.
     */
    public static Path configPath(MinecraftServer server) {
        return server.getServerDirectory().resolve("config").resolve("mace_limiter").resolve(FILE_NAME);
    }

    private static String stripComment(String line) {
        int idx = line.indexOf('#');
        return idx >= 0 ? line.substring(0, idx) : line;
    }

    /**
     * First-run file body: the same text that save would write for defaultConfig().
     */
    private static String defaultFileContents() {
        return serialize(defaultConfig());
    }

    /**
     * Writes every key, including the custom.* ones, from the given config's current presentation.
     * For a non-custom preset the file therefore shows that preset's values, and changing the
     * preset line to custom would load them as they are.
     */
    private static String serialize(Config config) {
        List<String> lines = new ArrayList<>();
        lines.add("# Mace Limiter server config");
        lines.add("# This file is server-side only.");
        lines.add("#");
        lines.add("# Presets: classic, fireworks, royal, arcane, minimal, custom");
        lines.add("# If preset is not custom, the preset values below are used automatically.");
        lines.add("# If preset is custom, all custom.* values below are used.");
        lines.add("mace-limit: " + config.maceLimit());
        lines.add("preset: " + config.preset().configValue());
        lines.add("announce-crafted: " + config.presentation().announceCrafted());
        lines.add("announce-limit-reached: " + config.presentation().announceLimitReached());
        lines.add("");
        lines.add("# Message placeholders: {prefix}, {player}, {count}, {active}, {limit}");
        // Messages are quoted and escaped; load strips the outer quotes and undoes the escapes.
        lines.add("custom.prefix: \"" + escape(config.presentation().prefix()) + "\"");
        lines.add("custom.crafted-message: \"" + escape(config.presentation().craftedMessage()) + "\"");
        lines.add("custom.limit-message: \"" + escape(config.presentation().limitReachedMessage()) + "\"");
        // Booleans and numbers are written unquoted; their Java text forms, such as true and 0.75,
        // are what parseBoolean and parseDouble read back.
        lines.add("custom.actionbar-enabled: " + config.presentation().actionbarEnabled());
        lines.add("custom.actionbar-message: \"" + escape(config.presentation().actionbarMessage()) + "\"");
        lines.add("");
        lines.add("# Colors: black, dark_blue, dark_green, dark_aqua, dark_red, dark_purple, gold,");
        lines.add("# gray, dark_gray, blue, green, aqua, red, light_purple, yellow, white");
        lines.add("custom.player-color: " + config.presentation().playerColor());
        lines.add("custom.count-color: " + config.presentation().countColor());
        lines.add("custom.meta-color: " + config.presentation().metaColor());
        lines.add("");
        lines.add("custom.effects-enabled: " + config.presentation().effectsEnabled());
        lines.add("# Particle options: totem, firework, happy_villager, end_rod, crit, enchant");
        lines.add("custom.primary-particle: " + config.presentation().primaryParticle());
        lines.add("custom.secondary-particle: " + config.presentation().secondaryParticle());
        lines.add("# Sound options: toast, levelup, trident_return, amethyst");
        lines.add("custom.sound: " + config.presentation().sound());
        lines.add("custom.primary-count: " + config.presentation().primaryParticleCount());
        lines.add("custom.secondary-count: " + config.presentation().secondaryParticleCount());
        lines.add("custom.spread-xz: " + config.presentation().spreadXz());
        lines.add("custom.spread-y: " + config.presentation().spreadY());
        lines.add("custom.speed: " + config.presentation().speed());
        lines.add("custom.sound-volume: " + config.presentation().soundVolume());
        lines.add("custom.sound-pitch: " + config.presentation().soundPitch());
        // Every line ends with the platform line separator, including the last; Files.readAllLines
        // splits on both \n and \r\n.
        return String.join(System.lineSeparator(), lines) + System.lineSeparator();
    }

    /**
     * Doubles backslashes first and then escapes quotes, so a"b becomes a\"b; escaping quotes
     * first would double the backslash just added.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public String toString() {
        return "Config{maceLimit=" + maceLimit + ", preset=" + preset + ", presentation=" + presentation + '}';
    }
}
