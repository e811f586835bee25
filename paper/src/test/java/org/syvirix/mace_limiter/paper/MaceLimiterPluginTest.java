/*
 * Exercises the Paper plugin end to end: each test builds a PaperHost over a fresh temporary
 * directory, and the plugin keeps config.yml and state.yml under plugins/MaceLimiter. Tests
 * dispatch commands as the console or a player, call events through Bukkit's plugin manager and
 * advance the scheduler by hand, reading replies from the captured System.out. craft adds the
 * maces only when the event was not cancelled, then ticks once, so work the plugin schedules for
 * the next tick has run before any assertion. tracked builds maces carrying the plugin's tracked
 * and owner keys without going through a craft, so they never raise the counter themselves.
 */
package org.syvirix.mace_limiter.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.PaperHost;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plugin through the stand-in Paper server, as its start does, calling the server's events. */
class MaceLimiterPluginTest {
    private static final PrintStream STDOUT = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    @TempDir
    Path dir;
    private PaperHost server;
    private World world;
    private Player steve;

    @BeforeEach
    void start() throws Exception {
        System.setOut(new PrintStream(out, true));
        restart();
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(STDOUT);
    }

    private void restart() throws Exception {
        server = new PaperHost(dir);
        // The first world of the host; players, chests and dropped items are all placed in it.
        world = server.worlds.get(0);
        steve = join("Steve");
    }

    private Player join(String name) {
        // Every player joins at (0.5, 64, 0.5) in the first world.
        Player player = new Player(name, new Location(world, 0.5, 64, 0.5));
        server.players.add(player);
        return player;
    }

    private String console(String line) {
        return run(() -> server.dispatchCommand(server.console, line));
    }

    private String call(Event event) {
        return run(() -> Bukkit.getPluginManager().callEvent(event));
    }

    private String run(Runnable action) {
        out.reset();
        action.run();
        // Clears and captures around one action, so the reply holds only that action's output.
        return out.toString();
    }

    private void ticks(int count) {
        // Each tick runs whatever tasks are due; tests count ticks to run work the plugin has
        // scheduled.
        for (int i = 0; i < count; i++) server.scheduler.tick();
    }

    /** The server puts the crafted maces into the inventory unless the event was cancelled. */
    private CraftItemEvent craft(Player player, int amount) {
        ItemStack maces = new ItemStack(Material.MACE, amount);
        CraftItemEvent event = new CraftItemEvent(maces, player);
        call(event);
        // Mirrors the server, which delivers the result only for an uncancelled craft; the
        // blocked-craft test relies on this.
        if (!event.isCancelled()) player.getInventory().addItem(maces);
        // The one tick lets tagging scheduled by the craft handler find the maces where the server
        // put them.
        ticks(1);
        return event;
    }

    private ItemStack tracked(String owner) {
        ItemStack mace = new ItemStack(Material.MACE, 1);
        ItemMeta meta = mace.getItemMeta();
        // The key names and namespace must match the plugin's own, or its handlers treat the mace
        // as untracked.
        meta.getPersistentDataContainer().set(key("tracked"), PersistentDataType.BYTE, (byte) 1);
        meta.getPersistentDataContainer().set(key("owner"), PersistentDataType.STRING, owner);
        mace.setItemMeta(meta);
        return mace;
    }

    private NamespacedKey key(String name) {
        return new NamespacedKey("macelimiter", name);
    }

    private Path file(String name) {
        return dir.resolve("plugins/MaceLimiter").resolve(name);
    }

    /** The counter's line of state.yml. */
    private String state() throws IOException {
        // Only the first line is read, so any later lines in state.yml do not affect the
        // comparison.
        return Files.readAllLines(file("state.yml")).get(0);
    }

    private void setConfig(String from, String to) throws IOException {
        // A plain text replace: if from is not in the file, it is rewritten unchanged and the test
        // silently tests the default.
        Files.writeString(file("config.yml"), Files.readString(file("config.yml")).replace(from, to));
    }

    @Test
    void enableCopiesTheConfigReadsTheStateAndComputesTheLock() throws Exception {
        assertTrue(Files.readString(file("config.yml")).contains("mace-limit: 10"));
        assertEquals("active-maces: 0", state());
        server.stop();
        setConfig("mace-limit: 10", "mace-limit: 3");
        Files.writeString(file("state.yml"), "active-maces: 3\n");
        // A counter of 3 against a limit of 3 means the recipe is DISABLED from the moment the
        // plugin starts.
        restart();
        assertTrue(console("macelimiter status").contains("active=3/3 preset=classic recipe=DISABLED"));
    }

    @Test
    void disableSavesTheCounter() throws Exception {
        craft(steve, 1);
        // The plugin keeps its counter in memory, and stop overwrites this 7 with the 1 counted by
        // the craft.
        Files.writeString(file("state.yml"), "active-maces: 7\n");
        server.stop();
        assertEquals("active-maces: 1", state());
    }

    @Test
    void helpStatusAndUnknownSubcommand() {
        assertTrue(console("macelimiter").contains("MaceLimiter commands:"));
        assertTrue(console("macelimiter help").contains("- /macelimiter where [player]"));
        assertEquals("MaceLimiter active=0/10 preset=classic recipe=ENABLED", console("macelimiter status").trim());
        assertEquals("Unknown subcommand. Use /macelimiter help", console("macelimiter fly").trim());
    }

    @Test
    void reloadRereadsTheConfigAndAnnouncesTheLock() throws Exception {
        craft(steve, 1);
        setConfig("mace-limit: 10", "mace-limit: 1");
        String reply = console("macelimiter reload");
        // The counter is 1 and the reloaded limit is 1, so the lock is announced inside the reload
        // reply.
        assertTrue(reply.contains("[MaceLimiter] Mace limit reached! Recipe is disabled. (1/1)"), reply);
        assertTrue(reply.contains("Reloaded config.yml"));
    }

    @Test
    void resetZeroesTheCounter() throws Exception {
        craft(steve, 2);
        assertEquals("Counter reset to 0.", console("macelimiter reset").trim());
        assertEquals("active-maces: 0", state());
    }

    @Test
    void setlimitSavesTheLimit() throws Exception {
        assertEquals("New limit saved: 4", console("macelimiter setlimit 4").trim());
        assertTrue(Files.readString(file("config.yml")).contains("mace-limit: 4"));
        assertTrue(console("macelimiter status").contains("active=0/4"));
    }

    @Test
    void presetShowsSavesAndChangesTheMessages() throws Exception {
        assertEquals("Current preset: classic", console("macelimiter preset").trim());
        assertEquals("Preset set to fireworks", console("macelimiter preset fireworks").trim());
        assertTrue(Files.readString(file("config.yml")).contains("preset: fireworks"));
        craft(steve, 1);
        // craft clears out, so out holds only the broadcast with the fireworks preset wording.
        assertTrue(out.toString().contains("[Celebration] Steve forged a Mace! (1/10)"), out.toString());
    }

    @Test
    void whereAndTopReportHolders() {
        craft(steve, 2);
        Player alex = join("Alex");
        // Alex's mace is tagged but never crafted, so it shows in the where report while the
        // counter stays at 2.
        alex.getEnderChest().addItem(tracked("Alex"));
        String where = console("macelimiter where");
        assertTrue(where.indexOf("- Steve: total=2, inv=2") < where.indexOf("- Alex: total=1, inv=0, ender=1, chest=0"), where);
        assertEquals("- Alex: total=1, inv=0, ender=1, chest=0", console("macelimiter where Alex").trim());
        // The Paper wording for an unknown player differs from the NeoForge mod's.
        assertEquals("No tracked maces found for Nobody", console("macelimiter where Nobody").trim());
        assertTrue(console("macelimiter top").contains("Top holders:\n- Steve: 2\n- Alex: 1"));
    }

    @Test
    void tabCompletesSubcommandsPresetsAndPlayers() {
        join("Alex");
        // Without macelimiter.admin there are no completions at all.
        assertEquals(List.of(), server.tabComplete(steve, "macelimiter s"));
        steve.permissions.add("macelimiter.admin");
        // Subcommands starting with "s" come in the plugin's order: status, then setlimit.
        assertEquals(List.of("status", "setlimit"), server.tabComplete(steve, "macelimiter s"));
        // Presets and player names match their prefix regardless of case, so "R" gives royal and
        // "st" gives Steve.
        assertEquals(List.of("royal"), server.tabComplete(steve, "macelimiter preset R"));
        assertEquals(List.of("Steve"), server.tabComplete(steve, "macelimiter where st"));
        // An empty prefix lists every online player in join order.
        assertEquals(List.of("Steve", "Alex"), server.tabComplete(steve, "macelimiter where "));
    }

    @Test
    void craftTagsCountsSavesAndCelebrates() throws Exception {
        CraftItemEvent event = craft(steve, 1);
        ItemStack mace = steve.getInventory().getContents()[0];
        assertEquals("Steve", mace.getItemMeta().getPersistentDataContainer().get(key("owner"), PersistentDataType.STRING));
        assertEquals("active-maces: 1", state());
        String seen = out.toString();
        assertFalse(event.isCancelled());
        assertTrue(seen.contains("[MaceLimiter] Steve crafted a Mace! (1/10)"), seen);
        assertTrue(seen.contains("particles TOTEM_OF_UNDYING x24"));
        assertTrue(seen.contains("particles FIREWORK x12"));
        assertTrue(seen.contains("sound UI_TOAST_CHALLENGE_COMPLETE"));
        assertTrue(seen.contains("[action bar Steve] Mace crafted!"));
        ItemStack onCursor = new ItemStack(Material.MACE, 1);
        // The handler runs before the stack reaches the cursor; it is put there afterwards, and
        // only after the tick is it tagged and counted, raising the counter to 2.
        call(new CraftItemEvent(onCursor, steve));
        steve.setItemOnCursor(onCursor);
        ticks(1);
        assertEquals("Steve", onCursor.getItemMeta().getPersistentDataContainer().get(key("owner"), PersistentDataType.STRING));
        assertEquals("active-maces: 2", state());
    }

    @Test
    void theCraftThatReachesTheLimitIsAnnouncedAndTheNextIsCancelled() throws Exception {
        console("macelimiter setlimit 2");
        craft(steve, 1);
        craft(steve, 1);
        assertTrue(out.toString().contains("Mace limit reached! Recipe is disabled. (2/2)"));
        // The counter is already 2/2, so this craft is cancelled, nothing is added and the counter
        // stays 2.
        CraftItemEvent blocked = craft(steve, 1);
        assertTrue(blocked.isCancelled());
        assertEquals("active-maces: 2", state());
    }

    @Test
    void whileLockedTheCraftPreviewIsCleared() {
        CraftingInventory grid = new CraftingInventory();
        grid.setResult(new ItemStack(Material.MACE, 1));
        call(new PrepareItemCraftEvent(grid));
        // Below the limit, the mace preview stays in the result slot.
        assertEquals(Material.MACE, grid.getResult().getType());
        console("macelimiter setlimit 1");
        craft(steve, 1);
        call(new PrepareItemCraftEvent(grid));
        // Once locked at 1/1, the preview is cleared to null.
        assertNull(grid.getResult());
    }

    @Test
    void crafterMacesAreCancelled() {
        CrafterCraftEvent event = new CrafterCraftEvent(new ItemStack(Material.MACE, 1));
        // A crafter's mace is cancelled even at 0/10 and untagged.
        call(event);
        assertTrue(event.isCancelled());
    }

    @Test
    void despawnedTrackedMaceCountsDown() throws Exception {
        craft(steve, 2);
        // Two crafts made 2; a despawned tracked mace of 1 takes the counter to 1.
        String seen = call(new ItemDespawnEvent(new Item(new Location(world, 0, 64, 0), tracked("Steve"))));
        assertTrue(seen.contains("[MaceLimiter] 1 tracked mace was destroyed/removed. (1/10)"), seen);
        assertEquals("active-maces: 1", state());
    }

    @Test
    void brokenTrackedMaceCountsDown() throws Exception {
        craft(steve, 1);
        // An untagged mace breaking is ignored, so the counter stays 1.
        call(new PlayerItemBreakEvent(new ItemStack(Material.MACE, 1)));
        assertEquals("active-maces: 1", state());
        // The crafted, tagged mace breaking takes the counter from 1 to 0.
        call(new PlayerItemBreakEvent(steve.getInventory().getContents()[0]));
        assertEquals("active-maces: 0", state());
    }

    @Test
    void closingAChestRecordsItsMacesPerOwner() {
        Chest chest = new Chest(new Location(world, 1, 64, 1));
        chest.getInventory().addItem(tracked("Steve"));
        call(new InventoryCloseEvent(chest.getInventory()));
        String where = console("macelimiter where Steve");
        assertTrue(where.contains("- Steve: total=1, inv=0, ender=0, chest=1"), where);
        // A chest record gives the world name, the block position and the count held there.
        assertTrue(where.contains("  chest: world @ 1 64 1 (1)"));
        chest.getInventory().getContents()[0] = null;
        // Closing the emptied chest drops its record, so top finds no holders.
        call(new InventoryCloseEvent(chest.getInventory()));
        assertTrue(console("macelimiter top").contains("No tracked maces found"));
    }

    @Test
    void chestRecordsOutliveARestart() throws Exception {
        Chest chest = new Chest(new Location(world, 1, 64, 1));
        chest.getInventory().addItem(tracked("Steve"));
        call(new InventoryCloseEvent(chest.getInventory()));
        server.stop();
        restart();
        // The record is saved on stop and read again on start.
        assertTrue(console("macelimiter where Steve").contains("  chest: world @ 1 64 1 (1)"));
    }

    @Test
    void aLargeChestIsRecordedUnderItsLeftHalfAndForgottenWhenBroken() throws Exception {
        craft(steve, 1);
        ItemStack mace = steve.getInventory().getContents()[0];
        steve.getInventory().getContents()[0] = null;
        Chest right = new Chest(new Location(world, 2, 64, 1));
        // The left half is at x 1 and the right half at x 2; the record is kept under the left
        // half's position.
        DoubleChest large = new DoubleChest(new Chest(new Location(world, 1, 64, 1)), right);
        large.getInventory().addItem(mace);
        call(new InventoryCloseEvent(large.getInventory()));
        assertTrue(console("macelimiter where Steve").contains("  chest: world @ 1 64 1 (1)"));
        // Only the right half is broken, yet the record of the whole chest is forgotten.
        call(new BlockBreakEvent(new Block(right)));
        world.entities.add(new Item(new Location(world, 2, 64, 1), mace));
        call(new EntitiesLoadEvent());
        ticks(1);
        // The recount adds up the tracked maces it sees, as the next test shows, so a stale chest
        // record plus the dropped item would give 2; the asserted 1 shows the break removed the
        // record.
        assertEquals("active-maces: 1", state());
    }

    @Test
    void recountRaisesTheCounterToTheTrackedMacesInSight() throws Exception {
        craft(steve, 1);
        steve.getInventory().addItem(tracked("Alex"));
        world.entities.add(new Item(new Location(world, 5, 64, 5), tracked("Alex")));
        Chest chest = new Chest(new Location(world, 1, 64, 1));
        chest.getInventory().addItem(tracked("Alex"));
        call(new InventoryCloseEvent(chest.getInventory()));
        call(new EntitiesLoadEvent());
        ticks(1);
        // The inventory holds 2 tracked maces, plus 1 dropped item and 1 chest record, for 4; the
        // count of 1 from the craft is raised to match.
        assertEquals("active-maces: 4", state());
        world.entities.clear();
        ticks(198);
        // Removing the dropped item does not lower the counter during the next 198 ticks.
        assertEquals("active-maces: 4", state());
    }

    @Test
    void noPermissionBadLimitsAndUnknownPresets() throws Exception {
        // A player without permission gets a private reply, shown with "[to Steve]", instead of
        // the command's output.
        assertEquals("[to Steve] No permission.", run(() -> server.dispatchCommand(steve, "macelimiter status")).trim());
        assertEquals("Usage: /macelimiter setlimit <value>", console("macelimiter setlimit").trim());
        assertEquals("Limit must be a number.", console("macelimiter setlimit abc").trim());
        // An unknown preset name falls back to classic rather than being refused.
        assertEquals("Preset set to classic", console("macelimiter preset sparkly").trim());
        setConfig("preset: classic", "preset: custom");
        // Edits the custom preset's craft template; after the reload, {count} for one item reads
        // "a Mace" and {prefix} is "[MaceLimiter] ".
        setConfig("{prefix}&6{player}&7 crafted &e{count}", "{prefix}{player} made {count}");
        console("macelimiter reload");
        craft(steve, 1);
        assertTrue(out.toString().contains("[MaceLimiter] Steve made a Mace! (1/10)"), out.toString());
    }
}
