/*
 * Limits how many crafted maces can exist at once, by tagging each crafted mace with a flag and
 * the crafter's name and keeping a running count of tagged maces. Crafting handlers add to the
 * count, despawn and break handlers subtract from it, and a periodic recount over online
 * inventories, cached chest records and loaded item entities can only raise it. The count, a lock
 * flag derived from it and the per-chest records are shared by every handler and command. The
 * count and the chest records are written to a YAML state file after each change. The admin
 * command reports holders and changes the limit and the message and effect preset. Presets are
 * read from config on every use.
 */
package org.syvirix.mace_limiter.paper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Caps how many player-crafted maces may exist at once. A persisted counter is adjusted on craft,
 * despawn and break, and a recount every 10 seconds raises it to the scanned total when that is
 * higher. Crafting is blocked once the counter reaches the configured limit.
 */
public final class MaceLimiterPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Lives in the plugin data folder and holds the counter and the chest records; config.yml
     * stays separate.
     */
    private static final String STATE_FILE_NAME = "state.yml";
    /**
     * Must match a command declared in plugin.yml, because onEnable fails with a
     * NullPointerException when getCommand finds nothing.
     */
    private static final String COMMAND = "macelimiter";

    /**
     * Marks a stack as counted with the byte 1; isTrackedMace accepts exactly that value.
     */
    private NamespacedKey trackedKey;
    /**
     * Holds the crafting player's name as a string; ownerName falls back to "Unknown" when it is
     * absent or blank.
     */
    private NamespacedKey ownerKey;

    /**
     * The counter that crafting is compared with. Every decrement and the loaded value are clamped
     * at zero, and reconcileCount only ever raises it.
     */
    private int activeMaces;
    /**
     * Cached result of comparing the counter with the limit. Only refreshLockState writes it.
     * onPrepareCraft reads this flag alone, while onCraft also compares the two numbers directly.
     */
    private boolean craftingLocked;
    /**
     * Per-chest tracked counts keyed by position, mapping each owner name to a count. It is filled
     * from the state file and from inventory closes, and it is only corrected when that chest is
     * closed again or broken.
     */
    private final Map<ChestRef, Map<String, Integer>> knownChestRecords = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so later getConfig reads have the
        // defaults on disk.
        saveDefaultConfig();
        // Both keys are created before events are registered, because isTrackedMace and tagStack
        // read them from the first event on.
        trackedKey = new NamespacedKey(this, "tracked");
        ownerKey = new NamespacedKey(this, "owner");

        // State is loaded first so the lock check that follows sees the stored counter. Passing
        // false keeps a server that starts at the limit from broadcasting the limit message.
        loadState();
        refreshLockState(false);

        Objects.requireNonNull(getCommand(COMMAND), "macelimiter command missing from plugin.yml").setExecutor(this);
        Objects.requireNonNull(getCommand(COMMAND), "macelimiter command missing from plugin.yml").setTabCompleter(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        // 200 ticks is 10 seconds at the normal 20 ticks per second, and the first recount also
        // waits that long after enabling.
        Bukkit.getScheduler().runTaskTimer(this, this::reconcileCount, 200L, 200L);

        getLogger().info("MaceLimiter enabled. active=" + activeMaces + ", limit=" + maceLimit());
    }

    @Override
    public void onDisable() {
        // A last save on shutdown; most changes are already saved where they happen.
        saveState();
    }

    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // While unlocked the preview is left as the server computed it.
        if (!craftingLocked) {
            return;
        }

        CraftingInventory inventory = event.getInventory();
        ItemStack result = inventory.getResult();
        // Clearing the result leaves the output slot empty, so a locked player never sees a mace
        // to take.
        if (isMace(result)) {
            inventory.setResult(null);
        }
    }

    @EventHandler
    public void onCraft(CraftItemEvent event) {
        // The item in the clicked result slot; any other recipe returns at once.
        ItemStack current = event.getCurrentItem();
        if (!isMace(current)) {
            return;
        }

        // Only players are handled; for any other clicker the event is left as it is.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Either check refuses the craft, e.g. with limit 10 and counter 10 the click is cancelled
        // and the player gets the message.
        if (craftingLocked || activeMaces >= maceLimit()) {
            event.setCancelled(true);
            player.sendMessage(colorize("&cMace crafting is currently disabled (limit reached)."));
            return;
        }

        // Uses the result stack's amount, with a floor of 1 for a zero or negative amount.
        final int craftedCount = Math.max(1, current.getAmount());

        // The crafted mace is not on the player's cursor or in the inventory while the event runs,
        // so tagging waits one tick. Only the maces actually tagged are added to the counter. If
        // none are found, the counter, the state file and the announcements are left alone.
        Bukkit.getScheduler().runTask(this, () -> {
            // Any untracked mace that comes first in the search is tagged, so one the player
            // already held can be tagged in place of the new one.
            int tagged = tagUntrackedMaces(player, craftedCount);
            if (tagged <= 0) {
                return;
            }

            activeMaces += tagged;
            // The new count is saved before the broadcasts and effects, so the file already
            // matches what the announcement shows.
            saveState();
            announceCraft(player, tagged);
            celebrate(player, tagged);
            // Passing true makes the craft that reaches the limit broadcast it, e.g. limit 10 with
            // counter 9 becomes 10, locks and announces.
            refreshLockState(true);
        });
    }

    @EventHandler
    public void onCrafterCraft(CrafterCraftEvent event) {
        // A crafter block never makes a mace, whatever the lock says, since no player is there to
        // tag it.
        if (isMace(event.getResult())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onItemDespawn(ItemDespawnEvent event) {
        // Untagged maces are ignored here, so only counted maces lower the counter.
        ItemStack stack = event.getEntity().getItemStack();
        if (!isTrackedMace(stack)) {
            return;
        }

        // A despawning stack removes its whole amount, with a floor of 1.
        int removed = Math.max(1, stack.getAmount());
        // Clamped at zero, e.g. counter 1 with a stack of 2 gives 0, not -1.
        activeMaces = Math.max(0, activeMaces - removed);
        saveState();
        announceDestroyed(removed);
        refreshLockState(true);
    }

    @EventHandler
    public void onPlayerBreak(PlayerItemBreakEvent event) {
        if (!isTrackedMace(event.getBrokenItem())) {
            return;
        }

        // A broken item is always one mace.
        activeMaces = Math.max(0, activeMaces - 1);
        saveState();
        announceDestroyed(1);
        // Dropping below the limit unlocks crafting silently, because refreshLockState only
        // announces the unlocked-to-locked change.
        refreshLockState(true);
    }

    @EventHandler
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        // If a chunk unloads, some items disappear without despawn events.
        Bukkit.getScheduler().runTask(this, this::reconcileCount);
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // If a chunk loads back, previously hidden items can be recounted.
        Bukkit.getScheduler().runTask(this, this::reconcileCount);
    }

    /**
     * Records per-owner tracked-mace counts for this chest position, so the chest is included in
     * recounts while nobody has it open. An empty result drops the record, so an emptied chest
     * stops contributing. A large chest is recorded at its left half. Holders other than a Chest
     * block state are ignored.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();
        ChestRef ref = chestRef(inventory.getHolder());
        if (ref == null) {
            return;
        }

        // Grouped by owner tag; tracked maces without an owner go under "Unknown".
        Map<String, Integer> ownerCounts = countOwners(inventory);
        if (ownerCounts.isEmpty()) {
            knownChestRecords.remove(ref);
        } else {
            // The previous record for this chest is replaced whole, not merged.
            knownChestRecords.put(ref, ownerCounts);
        }
    }

    /**
     * A broken chest spills its maces as items, which the recount finds, so its record is dropped.
     * Either half of a large chest drops the record kept at its left half.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (event.getBlock().getState() instanceof Chest chest) {
            knownChestRecords.remove(chestRef(chest.getInventory().getHolder()));
        }
    }

    /**
     * The key a chest is recorded under, or null for a holder that is not a chest. A large chest
     * is keyed at its left half.
     */
    private ChestRef chestRef(InventoryHolder holder) {
        // Both halves of a large chest resolve to the same left-half key, so opening either side
        // updates one record.
        if (holder instanceof DoubleChest doubleChest) {
            holder = doubleChest.getLeftSide();
        }
        if (!(holder instanceof Chest chest)) {
            return null;
        }

        // World name plus block coordinates; the record's value equality lets identical positions
        // find the same map entry.
        var location = chest.getLocation();
        return new ChestRef(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission covers every subcommand, help included.
        if (!sender.hasPermission("macelimiter.admin")) {
            sender.sendMessage(colorize("&cNo permission."));
            // Returning true stops Bukkit from printing the plugin.yml usage text as well.
            return true;
        }

        if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps subcommand matching independent of the server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                // Rereads config.yml, then rechecks the lock, so a lowered limit can lock crafting
                // and broadcast at once.
                reloadConfig();
                refreshLockState(true);
                sender.sendMessage(colorize("&aReloaded config.yml"));
            }
            case "status" -> sender.sendMessage(colorize(
                "&bMaceLimiter &7active=&e" + activeMaces + "&7/&e" + maceLimit()
                    + " &7preset=&d" + preset().name().toLowerCase(Locale.ROOT)
                    + " &7recipe=" + (craftingLocked ? "&cDISABLED" : "&aENABLED")
            ));
            // The next recount raises this zero to whatever the scan finds.
            case "reset" -> {
                // Subtracting by later despawns or breaks still clamps at zero.
                activeMaces = 0;
                saveState();
                refreshLockState(true);
                sender.sendMessage(colorize("&aCounter reset to 0."));
            }
            case "setlimit" -> {
                if (args.length < 2) {
                    sender.sendMessage(colorize("&cUsage: /macelimiter setlimit <value>"));
                    return true;
                }

                try {
                    // Values below 1 become 1, e.g. "0" or "-5" saves 1; a non-number reaches the
                    // catch below.
                    int value = Math.max(1, Integer.parseInt(args[1]));
                    // Written into the in-memory config and to config.yml, so it survives a
                    // reload.
                    getConfig().set("mace-limit", value);
                    saveConfig();
                    refreshLockState(true);
                    sender.sendMessage(colorize("&aNew limit saved: &e" + value));
                } catch (NumberFormatException exception) {
                    sender.sendMessage(colorize("&cLimit must be a number."));
                }
            }
            case "preset" -> {
                if (args.length == 1) {
                    sender.sendMessage(colorize("&7Current preset: &e" + preset().name().toLowerCase(Locale.ROOT)));
                    return true;
                }

                // An unknown name is saved as classic without an error, e.g. "foo" stores
                // "classic".
                Preset next = Preset.from(args[1]);
                getConfig().set("preset", next.name().toLowerCase(Locale.ROOT));
                // No lock refresh is needed, because each message and effect getter reads the
                // preset from config when it is used.
                saveConfig();
                sender.sendMessage(colorize("&aPreset set to &e" + next.name().toLowerCase(Locale.ROOT)));
            }
            // Both reports cover online players only.
            case "where" -> printWhere(sender, args);
            case "top" -> printTop(sender);
            default -> sender.sendMessage(colorize("&cUnknown subcommand. Use /macelimiter help"));
        }

        // Every path reports success so Bukkit never adds its usage line.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("macelimiter.admin")) {
            return List.of();
        }

        // The first argument completes against the fixed subcommand list by case-insensitive
        // prefix.
        if (args.length == 1) {
            return filter(args[0], List.of("help", "reload", "status", "reset", "setlimit", "preset", "where", "top"));
        }

        if (args.length == 2 && "preset".equalsIgnoreCase(args[0])) {
            return filter(args[1], List.of("classic", "fireworks", "royal", "arcane", "minimal", "custom"));
        }

        if (args.length == 2 && "where".equalsIgnoreCase(args[0])) {
            // The second argument of where completes from the names of players currently online.
            return filter(args[1], Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        }

        return List.of();
    }

    private void printWhere(CommandSender sender, String[] args) {
        // Chest records of offline owners are left out, so an empty map means nothing is found for
        // online players.
        Map<String, HolderSummary> holders = buildHolderSummary();
        if (holders.isEmpty()) {
            sender.sendMessage(colorize("&7No tracked maces found for online players."));
            return;
        }

        if (args.length >= 2) {
            // Looked up by the name exactly as typed, and the keys are player names as the server
            // reports them, so a differently cased name finds nothing.
            HolderSummary summary = holders.get(args[1]);
            if (summary == null || summary.total() <= 0) {
                sender.sendMessage(colorize("&7No tracked maces found for &e" + args[1]));
                return;
            }

            sendHolderLine(sender, args[1], summary);
            return;
        }

        sender.sendMessage(colorize("&bHolder report:"));
        // Highest total first; equal totals come out in hash map order.
        holders.entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getValue().total(), a.getValue().total()))
            .forEach(entry -> sendHolderLine(sender, entry.getKey(), entry.getValue()));
    }

    private void sendHolderLine(CommandSender sender, String player, HolderSummary summary) {
        sender.sendMessage(colorize("&7- &e" + player + "&7: total=&e" + summary.total()
            + "&7, inv=&e" + summary.inventory
            + "&7, ender=&e" + summary.enderChest
            + "&7, chest=&e" + summary.chest));

        // One extra line per chest record, already formatted by buildHolderSummary with position
        // and amount.
        for (String location : summary.chestLocations) {
            sender.sendMessage(colorize("&8  chest: &7" + location));
        }
    }

    private void printTop(CommandSender sender) {
        Map<String, HolderSummary> holders = buildHolderSummary();
        if (holders.isEmpty()) {
            sender.sendMessage(colorize("&7No tracked maces found for online players."));
            return;
        }

        sender.sendMessage(colorize("&bTop holders:"));
        // Same ordering as the holder report, cut to the first ten.
        holders.entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getValue().total(), a.getValue().total()))
            .limit(10)
            .forEach(entry -> sender.sendMessage(colorize("&7- &e" + entry.getKey() + "&7: &e" + entry.getValue().total())));
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(colorize("&bMaceLimiter commands:"));
        sender.sendMessage(colorize("&7- /macelimiter help"));
        sender.sendMessage(colorize("&7- /macelimiter reload"));
        sender.sendMessage(colorize("&7- /macelimiter status"));
        sender.sendMessage(colorize("&7- /macelimiter reset"));
        sender.sendMessage(colorize("&7- /macelimiter setlimit <value>"));
        sender.sendMessage(colorize("&7- /macelimiter preset [classic|fireworks|royal|arcane|minimal|custom]"));
        sender.sendMessage(colorize("&7- /macelimiter where [player]"));
        sender.sendMessage(colorize("&7- /macelimiter top"));
    }

    private List<String> filter(String partial, List<String> values) {
        // An empty partial matches every value, so a blank argument lists all choices.
        String p = partial.toLowerCase(Locale.ROOT);
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }

    /**
     * Raises the counter to a full scan's total. The counter is saved, and the lock rechecked, only
     * when the total is higher. Because the scan covers only online players, cached chests and
     * loaded item entities, a lower total can mean that players logged off or chunks unloaded, so
     * it leaves the counter alone.
     */
    private void reconcileCount() {
        int recalculated = countTrackedMaces();
        // For example, counter 5 with a scan of 7 becomes 7 and is saved, while a scan of 3 keeps
        // 5.
        if (recalculated <= activeMaces) {
            return;
        }

        activeMaces = recalculated;
        saveState();
        refreshLockState(true);
    }

    /**
     * Sums three sources: online players' inventories and ender chests, the cached chest records,
     * and item entities lying in loaded chunks.
     */
    private int countTrackedMaces() {
        int total = 0;

        for (Player player : Bukkit.getOnlinePlayers()) {
            // A null owner makes every tracked mace count, whoever's name it carries.
            total += countTrackedInInventory(player.getInventory(), null);
            total += countTrackedInInventory(player.getEnderChest(), null);
        }

        // Uses the cached counts, not the chests' current contents; negative stored values add
        // nothing.
        for (Map<String, Integer> owners : knownChestRecords.values()) {
            for (int value : owners.values()) {
                total += Math.max(0, value);
            }
        }

        for (World world : Bukkit.getWorlds()) {
            // Only entities in loaded chunks are visible here.
            for (Item item : world.getEntitiesByClass(Item.class)) {
                ItemStack stack = item.getItemStack();
                if (isTrackedMace(stack)) {
                    total += Math.max(1, stack.getAmount());
                }
            }
        }

        return total;
    }

    /**
     * Counts tracked maces whose owner tag matches this player's name, ignoring case. A tracked
     * mace tagged with another player's name is skipped here, even though it sits in this
     * inventory. A null owner counts every tracked mace, as the recount does.
     */
    private int countTrackedInInventory(Inventory inventory, String owner) {
        int total = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (!isTrackedMace(stack)) {
                continue;
            }

            if (owner != null && !owner.equalsIgnoreCase(ownerName(stack))) {
                continue;
            }

            // A tracked stack adds its amount, with a floor of 1.
            total += Math.max(1, stack.getAmount());
        }

        return total;
    }

    /**
     * Tags untracked maces on the player's cursor, where a plain click puts the result, then in the
     * inventory in slot order, until maxToTag have been counted. A whole stack is tagged at once,
     * so the result is clamped. For example, a stack of 2 with maxToTag 1 tags both but reports 1.
     */
    private int tagUntrackedMaces(Player player, int maxToTag) {
        int tagged = 0;
        List<ItemStack> stacks = new ArrayList<>();
        // The cursor goes first, since that is where a plain click on the result puts the mace.
        stacks.add(player.getItemOnCursor());
        stacks.addAll(Arrays.asList(player.getInventory().getContents()));
        for (ItemStack stack : stacks) {
            // Stops once enough have been counted, so later untracked maces stay untagged.
            if (tagged >= maxToTag) {
                break;
            }

            // Non-maces and already counted maces are passed over, so nothing is tagged or counted
            // twice.
            if (!isMace(stack) || isTrackedMace(stack)) {
                continue;
            }

            tagStack(stack, player.getName());
            tagged += Math.max(1, stack.getAmount());
        }

        return Math.min(tagged, maxToTag);
    }

    private void tagStack(ItemStack stack, String owner) {
        // A null stack or one without meta is left untagged.
        if (stack == null) {
            return;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The flag value 1 is the exact value isTrackedMace checks for.
        pdc.set(trackedKey, PersistentDataType.BYTE, (byte) 1);
        pdc.set(ownerKey, PersistentDataType.STRING, owner);
        // Bukkit's getItemMeta returns a copy, so the tags only reach the stack when the meta is
        // set back.
        stack.setItemMeta(meta);
    }

    private Map<String, Integer> countOwners(Inventory inventory) {
        Map<String, Integer> counts = new HashMap<>();
        for (ItemStack stack : inventory.getContents()) {
            if (!isTrackedMace(stack)) {
                continue;
            }

            // Sums per owner, so two stacks with the same tag give one entry, e.g. 1 and 2 give 3.
            counts.merge(ownerName(stack), Math.max(1, stack.getAmount()), Integer::sum);
        }

        return counts;
    }

    private Map<String, HolderSummary> buildHolderSummary() {
        Map<String, HolderSummary> holders = new HashMap<>();

        // Kept so that chest records can be filtered to owners who are online.
        Set<String> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            String name = player.getName();
            online.add(name);
            HolderSummary summary = holders.computeIfAbsent(name, ignored -> new HolderSummary());
            // Only maces tagged with this player's name count, so a mace tagged for someone else
            // sitting here is shown for nobody.
            summary.inventory += countTrackedInInventory(player.getInventory(), name);
            summary.enderChest += countTrackedInInventory(player.getEnderChest(), name);
        }

        for (Map.Entry<ChestRef, Map<String, Integer>> chestEntry : knownChestRecords.entrySet()) {
            ChestRef ref = chestEntry.getKey();
            for (Map.Entry<String, Integer> ownerEntry : chestEntry.getValue().entrySet()) {
                // Show chest holders only for currently online players.
                if (!online.contains(ownerEntry.getKey())) {
                    continue;
                }

                HolderSummary summary = holders.computeIfAbsent(ownerEntry.getKey(), ignored -> new HolderSummary());
                int amount = ownerEntry.getValue();
                summary.chest += amount;
                summary.chestLocations.add(ref.world + " @ " + ref.x + " " + ref.y + " " + ref.z + " (" + amount + ")");
            }
        }

        // Online players with nothing tracked are dropped, so an empty result means no holders at
        // all.
        holders.entrySet().removeIf(entry -> entry.getValue().total() <= 0);

        return holders;
    }

    private void announceCraft(Player player, int craftedCount) {
        // The broadcast is on unless the config explicitly turns it off.
        if (!getConfig().getBoolean("announce-crafted", true)) {
            return;
        }

        // For example, 1 renders as "a Mace" and 3 as "3 Maces".
        String countText = craftedCount == 1 ? "a Mace" : craftedCount + " Maces";
        String rendered = applyTemplate(craftedMessage(), player.getName(), countText);
        Bukkit.broadcastMessage(colorize(rendered));
    }

    private void announceLimitReached() {
        if (!getConfig().getBoolean("announce-limit-reached", true)) {
            return;
        }

        // Empty strings fill {player} and {count}; the built-in limit templates use neither.
        Bukkit.broadcastMessage(colorize(applyTemplate(limitMessage(), "", "")));
    }

    private void announceDestroyed(int amount) {
        // Not configurable by preset. Callers lower the counter first, so the figures shown are
        // the counts after the removal.
        String text = amount == 1 ? "1 tracked mace" : amount + " tracked maces";
        String message = "&8[&b&lMaceLimiter&8] &c" + text + " &7was destroyed/removed. &d("
            + activeMaces + "/" + maceLimit() + ")";
        Bukkit.broadcastMessage(colorize(message));
    }

    private void celebrate(Player player, int craftedCount) {
        if (!effectsEnabled()) {
            return;
        }

        // Names the switches do not know fall back to a default particle or sound rather than
        // failing.
        Particle primary = resolveParticle(primaryParticle());
        Particle secondary = resolveParticle(secondaryParticle());
        Sound sound = resolveSound(soundName());

        // One block above the player's feet, with the secondary burst a little higher still.
        Location base = player.getLocation().add(0.0, 1.0, 0.0);
        // More maces give more particles. With primaryCount 24 and 3 maces, primaryAmount is
        // 24 + 2*4 = 32, and secondaryAmount is 12 + 2*2 = 16. primaryAmount is kept within 1..64
        // and secondaryAmount within 0..64.
        int primaryAmount = Math.min(64, Math.max(1, primaryCount() + (craftedCount - 1) * 4));
        int secondaryAmount = Math.min(64, Math.max(0, secondaryCount() + (craftedCount - 1) * 2));
        player.getWorld().spawnParticle(primary, base, primaryAmount, spreadXz(), spreadY(), spreadXz(), speed());
        // A secondary count of zero skips the second burst entirely.
        if (secondaryAmount > 0) {
            player.getWorld().spawnParticle(secondary, base.clone().add(0.0, 0.4, 0.0), secondaryAmount, spreadXz(), spreadY(), spreadXz(), speed() * 0.5);
        }
        // Played with the player-targeted call, not broadcast to the world.
        player.playSound(player.getLocation(), sound, soundVolume(), soundPitch());

        if (actionbarEnabled()) {
            player.sendActionBar(colorize(actionbarMessage()));
        }
    }

    private void refreshLockState(boolean announceTransition) {
        boolean wasLocked = craftingLocked;
        // Equality locks, e.g. limit 10 with counter 10 disables crafting.
        craftingLocked = activeMaces >= maceLimit();

        // Only the change from unlocked to locked is announced; refreshes while already locked
        // stay silent.
        if (announceTransition && !wasLocked && craftingLocked) {
            announceLimitReached();
        }
    }

    private String applyTemplate(String template, String player, String count) {
        // {prefix} is replaced first, so any placeholders inside the prefix text are also filled
        // by the later replacements.
        return template
            .replace("{prefix}", prefix())
            .replace("{player}", player)
            .replace("{count}", count)
            .replace("{active}", String.valueOf(activeMaces))
            .replace("{limit}", String.valueOf(maceLimit()));
    }

    private boolean isMace(ItemStack stack) {
        return stack != null && stack.getType() == Material.MACE;
    }

    private boolean isTrackedMace(ItemStack stack) {
        if (!isMace(stack)) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }

        Byte value = meta.getPersistentDataContainer().get(trackedKey, PersistentDataType.BYTE);
        // Only the exact value 1 counts; a missing or different byte means untracked.
        return value != null && value == 1;
    }

    private String ownerName(ItemStack stack) {
        if (!isTrackedMace(stack)) {
            // "Unknown" is also the bucket countOwners uses for tracked maces without a name.
            return "Unknown";
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return "Unknown";
        }

        String owner = meta.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        return owner == null || owner.isBlank() ? "Unknown" : owner;
    }

    private int maceLimit() {
        // Defaults to 10 and is never below 1, so a zero or negative config value still allows one
        // mace.
        return Math.max(1, getConfig().getInt("mace-limit", 10));
    }

    private Preset preset() {
        // A missing or unrecognised preset name reads as classic.
        return Preset.from(getConfig().getString("preset", "classic"));
    }

    private String prefix() {
        return valueForPreset("custom.prefix", "&8[&b&lMaceLimiter&8] &7");
    }

    private String craftedMessage() {
        return valueForPreset("custom.crafted-message", "{prefix}&6{player}&7 crafted &e{count}&7! &d({active}/{limit})");
    }

    private String limitMessage() {
        return valueForPreset("custom.limit-message", "{prefix}&cMace limit reached! Recipe is disabled. &d({active}/{limit})");
    }

    private boolean actionbarEnabled() {
        return boolForPreset("custom.actionbar-enabled", true);
    }

    private String actionbarMessage() {
        return valueForPreset("custom.actionbar-message", "&aMace crafted!");
    }

    private boolean effectsEnabled() {
        return boolForPreset("custom.effects-enabled", true);
    }

    private String primaryParticle() {
        return valueForPreset("custom.primary-particle", "TOTEM");
    }

    private String secondaryParticle() {
        return valueForPreset("custom.secondary-particle", "FIREWORK");
    }

    private String soundName() {
        return valueForPreset("custom.sound", "TOAST");
    }

    private int primaryCount() {
        return intForPreset("custom.primary-count", 24);
    }

    private int secondaryCount() {
        return intForPreset("custom.secondary-count", 12);
    }

    private double spreadXz() {
        return doubleForPreset("custom.spread-xz", 0.5);
    }

    private double spreadY() {
        return doubleForPreset("custom.spread-y", 0.7);
    }

    private double speed() {
        return doubleForPreset("custom.speed", 0.05);
    }

    private float soundVolume() {
        return (float) doubleForPreset("custom.sound-volume", 0.8);
    }

    private float soundPitch() {
        return (float) doubleForPreset("custom.sound-pitch", 1.1);
    }

    private String valueForPreset(String key, String fallback) {
        Preset preset = preset();
        // Built-in presets ignore the custom values in config.yml entirely; the fallback only
        // applies to a key missing from their table.
        if (preset != Preset.CUSTOM) {
            return preset.defaults().getOrDefault(key, fallback);
        }

        // Only the custom preset reads these paths from config.
        return getConfig().getString(key, fallback);
    }

    private boolean boolForPreset(String key, boolean fallback) {
        String raw = valueForPreset(key, String.valueOf(fallback));
        // Only "true", "yes" (any case) and "1" read as true, e.g. "on" reads as false.
        return "true".equalsIgnoreCase(raw) || "yes".equalsIgnoreCase(raw) || "1".equals(raw);
    }

    private int intForPreset(String key, int fallback) {
        String raw = valueForPreset(key, String.valueOf(fallback));
        try {
            // A value that does not parse returns the fallback, e.g. "abc" for primary-count gives
            // 24.
            return Integer.parseInt(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private double doubleForPreset(String key, double fallback) {
        String raw = valueForPreset(key, String.valueOf(fallback));
        try {
            // Same rule as intForPreset, e.g. "fast" for speed gives 0.05.
            return Double.parseDouble(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private Particle resolveParticle(String raw) {
        // Accepts a few aliases. Any other name, including the "TOTEM" used by the presets,
        // reaches the default totem particle.
        return switch (raw.toUpperCase(Locale.ROOT)) {
            case "FIREWORK", "FIREWORKS" -> Particle.FIREWORK;
            case "HAPPY_VILLAGER", "VILLAGER" -> Particle.HAPPY_VILLAGER;
            case "END_ROD", "ENDROD" -> Particle.END_ROD;
            case "CRIT" -> Particle.CRIT;
            case "ENCHANT", "ENCHANTMENT" -> Particle.ENCHANT;
            default -> Particle.TOTEM_OF_UNDYING;
        };
    }

    private Sound resolveSound(String raw) {
        // "TOAST", as used by the presets, has no case of its own and reaches the default toast
        // sound.
        return switch (raw.toUpperCase(Locale.ROOT)) {
            case "LEVELUP" -> Sound.ENTITY_PLAYER_LEVELUP;
            case "TRIDENT_RETURN" -> Sound.ITEM_TRIDENT_RETURN;
            case "AMETHYST" -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            default -> Sound.UI_TOAST_CHALLENGE_COMPLETE;
        };
    }

    private String colorize(String input) {
        // Turns '&' codes into the section-sign colour codes that chat displays.
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    /**
     * The counter and the chest records are stored. It is written after every change of the
     * counter, so a crash loses at most the most recent event. If the data folder cannot be
     * created, the save still runs, and its IOException is logged.
     */
    private void saveState() {
        File file = new File(getDataFolder(), STATE_FILE_NAME);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("active-maces", activeMaces);
        List<Map<String, Object>> chests = new ArrayList<>();
        // Each chest becomes a map of world, x, y, z and owners, the layout loadState reads back.
        knownChestRecords.forEach((ref, owners) -> chests.add(Map.of("world", ref.world(), "x", ref.x(), "y", ref.y(), "z", ref.z(), "owners", owners)));
        yaml.set("chests", chests);

        try {
            if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
                getLogger().warning("Could not create plugin data folder.");
            }
            // An existing file is overwritten with the full current state every time.
            yaml.save(file);
        } catch (IOException exception) {
            getLogger().warning("Failed to save state.yml: " + exception.getMessage());
        }
    }

    private void loadState() {
        File file = new File(getDataFolder(), STATE_FILE_NAME);
        // On the first run the counter starts at 0 and a fresh file is written straight away.
        if (!file.exists()) {
            activeMaces = 0;
            saveState();
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A negative stored counter loads as 0.
        activeMaces = Math.max(0, yaml.getInt("active-maces", 0));
        for (Map<?, ?> chest : yaml.getMapList("chests")) {
            // The casts below expect the layout saveState writes: a world string, numeric
            // coordinates and an owners map of numbers.
            Map<String, Integer> owners = new HashMap<>();
            ((Map<?, ?>) chest.get("owners")).forEach((owner, count) -> owners.put(owner.toString(), ((Number) count).intValue()));
            // The key is rebuilt from the stored world name and coordinates, so it equals the key
            // a later close of that chest produces.
            knownChestRecords.put(new ChestRef(chest.get("world").toString(), ((Number) chest.get("x")).intValue(), ((Number) chest.get("y")).intValue(), ((Number) chest.get("z")).intValue()), owners);
        }
    }

    /**
     * Value equality and hashing over all four fields make it usable as a map key and as a
     * persisted position.
     */
    private record ChestRef(String world, int x, int y, int z) {
    }

    /**
     * Per-player totals for the where and top reports, split by where the maces were found.
     */
    private static final class HolderSummary {
        int inventory;
        int enderChest;
        int chest;
        /**
         * Human-readable chest lines with position and amount, printed under the holder line.
         */
        final List<String> chestLocations = new ArrayList<>();

        int total() {
            // The sort key for both reports.
            return inventory + enderChest + chest;
        }
    }

    private enum Preset {
        CLASSIC,
        FIREWORKS,
        ROYAL,
        ARCANE,
        MINIMAL,
        CUSTOM;

        /**
         * Trims and upper-cases before matching, e.g. " Royal " gives ROYAL; null or any unknown
         * name gives CLASSIC.
         */
        static Preset from(String raw) {
            if (raw == null) {
                return CLASSIC;
            }

            try {
                return Preset.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return CLASSIC;
            }
        }

        /**
         * Each call builds a fresh map whose keys mirror the custom.* config paths, so a getter
         * uses the same key for either source.
         */
        Map<String, String> defaults() {
            return switch (this) {
                case CLASSIC -> pairs(
                    "custom.prefix", "&8[&b&lMaceLimiter&8] &7",
                    "custom.crafted-message", "{prefix}&6{player}&7 crafted &e{count}&7! &d({active}/{limit})",
                    "custom.limit-message", "{prefix}&cMace limit reached! Recipe is disabled. &d({active}/{limit})",
                    "custom.actionbar-enabled", "true",
                    "custom.actionbar-message", "&aMace crafted!",
                    "custom.effects-enabled", "true",
                    "custom.primary-particle", "TOTEM",
                    "custom.secondary-particle", "FIREWORK",
                    "custom.sound", "TOAST",
                    "custom.primary-count", "24",
                    "custom.secondary-count", "12",
                    "custom.spread-xz", "0.5",
                    "custom.spread-y", "0.7",
                    "custom.speed", "0.05",
                    "custom.sound-volume", "0.8",
                    "custom.sound-pitch", "1.1"
                );
                case FIREWORKS -> pairs(
                    "custom.prefix", "&8[&d&lCelebration&8] &7",
                    "custom.crafted-message", "{prefix}&b{player}&7 forged &d{count}&7! &f({active}/{limit})",
                    "custom.limit-message", "{prefix}&5No more maces can be forged! &f({active}/{limit})",
                    "custom.actionbar-enabled", "true",
                    "custom.actionbar-message", "&dForge complete!",
                    "custom.effects-enabled", "true",
                    "custom.primary-particle", "FIREWORK",
                    "custom.secondary-particle", "HAPPY_VILLAGER",
                    "custom.sound", "LEVELUP",
                    "custom.primary-count", "36",
                    "custom.secondary-count", "20",
                    "custom.spread-xz", "0.7",
                    "custom.spread-y", "0.9",
                    "custom.speed", "0.08",
                    "custom.sound-volume", "1.0",
                    "custom.sound-pitch", "1.15"
                );
                case ROYAL -> pairs(
                    "custom.prefix", "&8[&6&lRoyal Forge&8] &7",
                    "custom.crafted-message", "{prefix}&6{player}&7 claimed &e{count}&7. &6({active}/{limit})",
                    "custom.limit-message", "{prefix}&cThe royal armory is full. &6({active}/{limit})",
                    "custom.actionbar-enabled", "true",
                    "custom.actionbar-message", "&6Royal craft!",
                    "custom.effects-enabled", "true",
                    "custom.primary-particle", "TOTEM",
                    "custom.secondary-particle", "END_ROD",
                    "custom.sound", "AMETHYST",
                    "custom.primary-count", "28",
                    "custom.secondary-count", "10",
                    "custom.spread-xz", "0.4",
                    "custom.spread-y", "0.8",
                    "custom.speed", "0.03",
                    "custom.sound-volume", "0.9",
                    "custom.sound-pitch", "0.9"
                );
                case ARCANE -> pairs(
                    "custom.prefix", "&8[&5&lArcane Forge&8] &7",
                    "custom.crafted-message", "{prefix}&d{player}&7 summoned &5{count}&7. &d({active}/{limit})",
                    "custom.limit-message", "{prefix}&5Arcane capacity reached. &d({active}/{limit})",
                    "custom.actionbar-enabled", "true",
                    "custom.actionbar-message", "&5Arcane surge!",
                    "custom.effects-enabled", "true",
                    "custom.primary-particle", "ENCHANT",
                    "custom.secondary-particle", "END_ROD",
                    "custom.sound", "TRIDENT_RETURN",
                    "custom.primary-count", "30",
                    "custom.secondary-count", "16",
                    "custom.spread-xz", "0.6",
                    "custom.spread-y", "0.9",
                    "custom.speed", "0.02",
                    "custom.sound-volume", "0.8",
                    "custom.sound-pitch", "1.3"
                );
                case MINIMAL -> pairs(
                    "custom.prefix", "&8[&7MaceLimiter&8] &7",
                    "custom.crafted-message", "{prefix}{player} crafted {count}. ({active}/{limit})",
                    "custom.limit-message", "{prefix}Limit reached. ({active}/{limit})",
                    "custom.actionbar-enabled", "false",
                    "custom.actionbar-message", "",
                    "custom.effects-enabled", "false",
                    "custom.primary-particle", "TOTEM",
                    "custom.secondary-particle", "FIREWORK",
                    "custom.sound", "TOAST",
                    "custom.primary-count", "8",
                    "custom.secondary-count", "0",
                    "custom.spread-xz", "0.2",
                    "custom.spread-y", "0.2",
                    "custom.speed", "0.01",
                    "custom.sound-volume", "0.5",
                    "custom.sound-pitch", "1.0"
                );
                // Never consulted, because valueForPreset reads config.yml directly for CUSTOM.
                case CUSTOM -> Map.of();
            };
        }

        /**
         * Reads alternating key and value strings, e.g. 32 strings give 16 entries; an unpaired
         * trailing string is ignored.
         */
        private static Map<String, String> pairs(String... values) {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i + 1 < values.length; i += 2) {
                map.put(values[i], values[i + 1]);
            }
            return map;
        }
    }
}
