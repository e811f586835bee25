/*
 * Exercises the NeoForge mod end to end: each test builds a NeoForgeHost over a fresh temporary
 * directory, which loads Mace_limiter by class name. Tests then post game events to
 * NeoForge.EVENT_BUS and run commands, reading replies from the captured System.out and the saved
 * counter from world/data/mace_limiter_state.yml. console, as and post clear the shared out buffer
 * before acting, so each returns only its own step's output, while a direct out.toString() shows
 * everything since the last clear. A test that rewrites config or state files must stop the host
 * and call restart, so the new host reads them on start.
 */
package org.Syvirix.mace_limiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.NeoForgeHost;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Drives the mod through the stand-in NeoForge host, as its start does, posting the game's events. */
class MaceLimiterTest {
    /**
     * Kept once so restoreOutput can put the real stream back after every test has swapped in its
     * own.
     */
    private static final PrintStream STDOUT = System.out;
    /**
     * Receives everything the mod and host print; helpers clear it before each step so replies can
     * be compared exactly.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * JUnit gives each test a new directory, so config and state files never carry over between
     * tests, while a restart inside one test reuses them.
     */
    @TempDir
    Path dir;
    private NeoForgeHost host;
    private ServerPlayer steve;

    @BeforeEach
    void start() throws Exception {
        System.setOut(new PrintStream(out, true));
        // Runs after the redirect, so whatever the first start prints lands in out.
        restart();
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(STDOUT);
    }

    private void restart() throws Exception {
        // With dir as the root, the mod's config/ and world/ files resolve inside the temporary
        // directory, where file() and state() read them.
        host = new NeoForgeHost(dir, Mace_limiter.class.getName());
        // steve is replaced on every restart; a player from before a restart is not in the new
        // host's player list.
        steve = join("Steve");
    }

    private ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(host.server.overworld(), name);
        // Only players in this list are seen by the where and top commands, as the holder tests
        // expect.
        host.server.getPlayerList().getPlayers().add(player);
        return player;
    }

    private String console(String line) {
        // Level 4 is the console's level; badCommandsAreRefused shows that level 2 is enough for
        // status and level 1 is refused.
        return as(4, line);
    }

    private String as(int permissionLevel, String line) {
        // Cleared first, so the returned text holds only this command's output.
        out.reset();
        host.runCommand(new CommandSourceStack(host.server, permissionLevel), line);
        return out.toString();
    }

    private String post(Event event) {
        out.reset();
        // Handlers run during post, so the returned text is exactly what they printed for this
        // event.
        NeoForge.EVENT_BUS.post(event);
        return out.toString();
    }

    /** The crafted stack lands in the inventory, as a shift-click puts it. */
    private ItemStack craft(ServerPlayer player, int count) {
        ItemStack maces = new ItemStack(Items.MACE, count);
        // The stack is already in the inventory when the event fires, so whatever the handler does
        // to this object, such as tagging it or taking it back, shows up in the inventory and in
        // the returned stack.
        player.getInventory().add(maces);
        post(new PlayerEvent.ItemCraftedEvent(player, maces));
        return maces;
    }

    private String file(String path) throws IOException {
        return Files.readString(dir.resolve(path));
    }

    private void write(String path, String text) throws IOException {
        Files.writeString(dir.resolve(path), text);
    }

    private String state() throws IOException {
        // trim drops the trailing newline, so tests compare against the single line "active-maces:
        // N".
        return file("world/data/mace_limiter_state.yml").trim();
    }

    private int count(ServerPlayer player, Item item) {
        int total = 0;
        // Sums every slot holding the item; aCraftPastTheLimitIsRefusedWhole uses it to check that
        // maces were taken back and ingredients returned.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    private ItemEntity dropped(ItemStack stack, double x) {
        // Only x varies, at y 64 and z 0; the crafter test relies on x 0.5 being near the crafter
        // and x 7.5 being far from it.
        return new ItemEntity(host.server.overworld(), x, 64, 0, stack);
    }

    private String leave(ItemEntity entity, Entity.RemovalReason reason) {
        // The reason must be set before the leave event, because the handler decides by reason
        // whether the mace is gone, as leavingTheLevelCountsDownOnlyWhenTheMaceIsGone shows.
        entity.setRemoved(reason);
        return post(new EntityLeaveLevelEvent(entity, entity.level()));
    }

    @Test
    void startWritesDefaultsThenReadsTheFilesAndAnnouncesTheLock() throws Exception {
        // The first start writes default files: a limit of 10 and a counter of 0.
        assertTrue(file("config/mace_limiter/config.yml").contains("mace-limit: 10"));
        assertEquals("active-maces: 0", state());
        host.stop();
        // The custom template uses {prefix}, {active} and {limit}; with a counter of 2 and a limit
        // of 2 the lock holds from the start, and the announcement reads "[MaceLimiter] Full at
        // 2/2".
        write("config/mace_limiter/config.yml", "mace-limit: 2\npreset: custom\ncustom.limit-message: \"{prefix}Full at {active}/{limit}\"\n");
        write("world/data/mace_limiter_state.yml", "active-maces: 2\n");
        // Cleared before restart, so out holds only the second start's announcement.
        out.reset();
        restart();
        assertTrue(out.toString().contains("[MaceLimiter] Full at 2/2"), out.toString());
        assertTrue(console("macelimiter status").contains("active=2, limit=2, preset=custom, recipe=DISABLED"));
    }

    @Test
    void stopSavesTheCounter() throws Exception {
        craft(steve, 1);
        // The mod keeps its counter in memory: stop overwrites this 7 with the 1 counted by the
        // craft instead of rereading the file.
        write("world/data/mace_limiter_state.yml", "active-maces: 7\n");
        host.stop();
        assertEquals("active-maces: 1", state());
    }

    @Test
    void rootAndHelpListTheCommands() {
        assertTrue(console("macelimiter").contains("[MaceLimiter] Commands:"));
        assertTrue(console("macelimiter help").contains(" - /macelimiter setlimit <value>"));
    }

    @Test
    void reloadRereadsTheConfigAndRechecksTheLock() throws Exception {
        craft(steve, 1);
        write("config/mace_limiter/config.yml", "mace-limit: 1\n");
        // The counter is 1 and the new limit is 1, so the reload itself reaches the limit and
        // announces the lock in the same reply.
        String reply = console("macelimiter reload");
        assertTrue(reply.contains("Reloaded config.yml. active=1, limit=1"));
        assertTrue(reply.contains("Mace limit reached! Recipe is now disabled. (1/1)"));
    }

    @Test
    void statusShowsCounterLimitPresetAndRecipe() {
        assertEquals("[MaceLimiter] Status: active=0, limit=10, preset=classic, recipe=ENABLED", console("macelimiter status").trim());
    }

    @Test
    void setlimitSavesTheLimit() throws Exception {
        assertTrue(console("macelimiter setlimit 3").contains("New limit saved: 3"));
        assertTrue(file("config/mace_limiter/config.yml").contains("mace-limit: 3"));
    }

    @Test
    void presetShowsAndSavesThePreset() throws Exception {
        assertTrue(console("macelimiter preset").contains("Current preset: classic"));
        assertTrue(console("macelimiter preset royal").contains("Preset saved: royal"));
        assertTrue(file("config/mace_limiter/config.yml").contains("preset: royal"));
        craft(steve, 1);
        // craft clears out when it posts, so out holds only the royal-preset broadcast of that
        // craft.
        assertTrue(out.toString().contains("[Royal Forge] Steve claimed a Mace. (1/10)"), out.toString());
    }

    @Test
    void resetZeroesTheCounter() throws Exception {
        craft(steve, 2);
        assertTrue(console("macelimiter reset").contains("counter reset to 0"));
        assertEquals("active-maces: 0", state());
    }

    @Test
    void whereAndTopReportHoldersFromInventoriesAndEnderChests() {
        craft(steve, 2);
        ServerPlayer alex = join("Alex");
        ItemStack maces = craft(alex, 1);
        // Alex's stack moves to his ender chest slot 0; only its owner tag ties it to him, and it
        // should show as ender_chest=1, inventory=0.
        alex.getInventory().removeItem(maces);
        alex.getEnderChestInventory().setItem(0, maces);
        String where = console("macelimiter where");
        // Steve, with 2, should be listed before Alex, with 1.
        assertTrue(where.indexOf(" - Steve: total=2, inventory=2") < where.indexOf(" - Alex: total=1, inventory=0, ender_chest=1"), where);
        assertEquals("[MaceLimiter] Alex: total=1, inventory=0, ender_chest=1, chests=0", console("macelimiter where Alex").trim());
        assertTrue(console("macelimiter top").contains(" - Steve: 2\n - Alex: 1"));
    }

    @Test
    void craftTagsCountsSavesAndCelebrates() throws Exception {
        ItemStack maces = craft(steve, 1);
        // getStringOr returns "" when the tag is missing, so an untagged stack fails the assertion
        // rather than throwing.
        assertEquals("Steve", maces.get(DataComponents.CUSTOM_DATA).copyTag().getStringOr("mace_limiter_owner_name", ""));
        // The counter is saved at craft time, not only on stop.
        assertEquals("active-maces: 1", state());
        String seen = out.toString();
        assertTrue(seen.contains("[MaceLimiter] Steve crafted a Mace! (1/10)"), seen);
        assertTrue(seen.contains("particles totem_of_undying x24"));
        assertTrue(seen.contains("particles firework x12"));
        assertTrue(seen.contains("sound ui.toast.challenge_complete"));
        assertTrue(seen.contains("[action bar Steve] Mace crafted!"));
    }

    @Test
    void theCraftThatReachesTheLimitAnnouncesTheLock() {
        console("macelimiter setlimit 2");
        // The first craft leaves 1/2, below the limit; only the second, reaching 2/2, announces
        // the lock.
        craft(steve, 1);
        assertFalse(out.toString().contains("Mace limit reached"));
        craft(steve, 1);
        assertTrue(out.toString().contains("Mace limit reached! Recipe is now disabled. (2/2)"));
    }

    @Test
    void destroyedTrackedMaceCountsDown() throws Exception {
        ItemStack maces = craft(steve, 1);
        // The destroyed stack held 1 tracked mace, so the counter drops from 1 to 0 and is saved
        // at once.
        assertTrue(post(new PlayerDestroyItemEvent(steve, maces)).contains("[MaceLimiter] 1 tracked mace was destroyed/removed. (0/10)"));
        assertEquals("active-maces: 0", state());
    }

    @Test
    void expiredMaceCountsDownOnceAndItsLeaveIsIgnored() throws Exception {
        craft(steve, 1);
        ItemEntity item = dropped(craft(steve, 1), 0);
        // Two crafts made the counter 2; the expiry takes it to 1.
        post(new ItemExpireEvent(item));
        assertEquals("active-maces: 1", state());
        // The entity leaving after its expiry must not count down a second time, so the counter
        // stays 1.
        leave(item, Entity.RemovalReason.DISCARDED);
        assertEquals("active-maces: 1", state());
    }

    @Test
    void pickedUpMaceLeavesTheLevelWithoutCountingDown() throws Exception {
        ItemEntity item = dropped(craft(steve, 1), 0);
        // After a pickup, the item entity's removal is not a loss: the mace is now in Steve's
        // inventory.
        post(new ItemEntityPickupEvent.Post(steve, item, item.getItem()));
        leave(item, Entity.RemovalReason.DISCARDED);
        assertEquals("active-maces: 1", state());
    }

    @Test
    void leavingTheLevelCountsDownOnlyWhenTheMaceIsGone() throws Exception {
        ItemEntity unloaded = dropped(craft(steve, 1), 0);
        ItemEntity travelled = dropped(craft(steve, 1), 0);
        ItemEntity killed = dropped(craft(steve, 2), 0);
        // Crafts of 1, 1, 2 and 1 make the counter 5.
        ItemEntity discarded = dropped(craft(steve, 1), 0);
        // Unloading with a chunk or changing dimension prints nothing, since the mace still
        // exists.
        assertEquals("", leave(unloaded, Entity.RemovalReason.UNLOADED_TO_CHUNK));
        assertEquals("", leave(travelled, Entity.RemovalReason.CHANGED_DIMENSION));
        // KILLED counts down by the whole stack: 5 minus 2 gives 3/10; the message uses "maces"
        // with "was".
        assertTrue(leave(killed, Entity.RemovalReason.KILLED).contains("2 tracked maces was destroyed/removed. (3/10)"));
        // DISCARDED counts down the last stack of 1, so the counter settles at 3 minus 1 = 2.
        leave(discarded, Entity.RemovalReason.DISCARDED);
        assertEquals("active-maces: 2", state());
    }

    @Test
    void untrackedMaceNearACrafterIsDiscarded() {
        // The crafter sits at (3, 66, 2); untracked maces join at x 0.5 (near) and 7.5 (far), and
        // a tracked mace joins at 0.5.
        host.server.overworld().setBlock(new BlockPos(3, 66, 2), Blocks.CRAFTER);
        ItemEntity crafterOutput = dropped(new ItemStack(Items.MACE), 0.5);
        ItemEntity farAway = dropped(new ItemStack(Items.MACE), 7.5);
        ItemEntity tracked = dropped(craft(steve, 1), 0.5);
        for (ItemEntity item : new ItemEntity[] {crafterOutput, farAway, tracked}) post(new EntityJoinLevelEvent(item, item.level()));
        // Only an untracked mace near a crafter is discarded; distance alone or the tag alone
        // keeps the other two.
        assertEquals(Entity.RemovalReason.DISCARDED, crafterOutput.getRemovalReason());
        assertNull(farAway.getRemovalReason());
        assertNull(tracked.getRemovalReason());
    }

    @Test
    void closingAChestRecordsItsMacesPerOwner() {
        BlockEntity chest = new BlockEntity(host.server.overworld(), new BlockPos(1, 2, 3));
        ItemStack maces = craft(steve, 1);
        // The mace moves out of the inventory into chest slot 4, so the where report should show
        // it under chests, not inventory.
        steve.getInventory().removeItem(maces);
        chest.setItem(4, maces);
        post(new PlayerContainerEvent.Close(steve, new ChestMenu(chest)));
        String where = console("macelimiter where Steve");
        assertTrue(where.contains("Steve: total=1, inventory=0, ender_chest=0, chests=1"), where);
        // Each record gives the dimension, the block position and the count held there.
        assertTrue(where.contains("    chest: minecraft:overworld @ 1 2 3 (1)"));
        chest.setItem(4, ItemStack.EMPTY);
        // Closing the emptied chest drops its record, so no holders are left.
        post(new PlayerContainerEvent.Close(steve, new ChestMenu(chest)));
        assertTrue(console("macelimiter where").contains("No tracked maces found"));
        BlockEntity otherHalf = new BlockEntity(host.server.overworld(), new BlockPos(1, 2, 4));
        otherHalf.setItem(0, maces);
        // The mace now sits in the second half, at 1 2 4, yet the record is kept under the first
        // container's position, 1 2 3.
        post(new PlayerContainerEvent.Close(steve, new ChestMenu(new CompoundContainer(chest, otherHalf))));
        assertTrue(console("macelimiter where Steve").contains("    chest: minecraft:overworld @ 1 2 3 (1)"));
    }

    @Test
    void whileLockedAMaceInTheCraftingResultIsCleared() {
        steve.inventoryMenu.getResultSlot().setByPlayer(new ItemStack(Items.MACE));
        post(new PlayerTickEvent.Post(steve));
        // Below the limit, the mace in the result slot is left alone.
        assertFalse(steve.inventoryMenu.getResultSlot().getItem().isEmpty());
        console("macelimiter setlimit 1");
        // Limit 1 plus one craft makes 1/1, so the recipe is locked and the next tick clears the
        // result slot.
        craft(steve, 1);
        post(new PlayerTickEvent.Post(steve));
        assertTrue(steve.inventoryMenu.getResultSlot().getItem().isEmpty());
    }

    @Test
    void clearCommandCountsDownTheTrackedMacesItRemoved() throws Exception {
        // Registers a clear command that empties Steve's inventory slot by slot without any event
        // the mod listens to.
        host.dispatcher.register(Commands.literal("clear").executes(context -> {
            for (int slot = 0; slot < steve.getInventory().getContainerSize(); slot++) steve.getInventory().setItem(slot, ItemStack.EMPTY);
            return 1;
        }));
        craft(steve, 1);
        craft(steve, 1);
        craft(join("Alex"), 1);
        // Steve's two tracked maces vanish while Alex's stays, so 3 minus 2 gives 1/10.
        assertTrue(console("clear").contains("2 tracked maces was destroyed/removed. (1/10)"));
        assertEquals("active-maces: 1", state());
    }

    @Test
    void badCommandsAreRefused() throws Exception {
        // The limit argument has a minimum of 1; both refused values leave the saved limit at 10.
        assertTrue(console("macelimiter setlimit 0").contains("Integer must not be less than 1, found 0"));
        assertTrue(console("macelimiter setlimit abc").contains("Invalid integer 'abc'"));
        assertTrue(file("config/mace_limiter/config.yml").contains("mace-limit: 10"));
        assertTrue(as(1, "macelimiter status").contains("Unknown or incomplete command"));
        assertTrue(as(2, "macelimiter status").contains("Status:"));
        assertEquals("No player was found", console("macelimiter where Nobody").trim());
    }

    @Test
    void unparsableNumbersFallBack() throws Exception {
        host.stop();
        // With mace-limit given twice, once as a number and once unparsable, the limit ends at the
        // default 10 and the bad counter at 0.
        write("config/mace_limiter/config.yml", "mace-limit: 3\nmace-limit: lots\n");
        write("world/data/mace_limiter_state.yml", "active-maces: many\n");
        restart();
        assertTrue(console("macelimiter status").contains("active=0, limit=10"));
    }

    @Test
    void aCraftPastTheLimitIsRefusedWhole() throws Exception {
        console("macelimiter setlimit 5");
        for (int i = 0; i < 4; i++) craft(steve, 1);
        // Four crafts made 4/5; a craft of 2 would give 6, over 5, so the whole craft is refused
        // rather than letting one mace through.
        craft(steve, 2);
        assertTrue(out.toString().contains("[to Steve] [MaceLimiter] Craft blocked: mace limit reached."));
        // Both maces are taken back and their ingredients returned: one breeze rod and one heavy
        // core per refused mace, 2 of each.
        assertEquals(4, count(steve, Items.MACE));
        assertEquals(2, count(steve, Items.BREEZE_ROD));
        assertEquals(2, count(steve, Items.HEAVY_CORE));
        assertEquals("active-maces: 4", state());
    }
}
