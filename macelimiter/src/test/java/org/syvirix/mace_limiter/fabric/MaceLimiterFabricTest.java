/*
 * Exercises the Fabric entry point through its commands and its ServerEntityEvents load and unload
 * listeners. A FabricHost is built once for the whole class, so the counter and limit persist
 * across tests, and each test first sets the limit back to 10. No test here raises the counter, so
 * it stays at 0, and unload messages always end "(0/10)". Each test gets its own class_3218 world,
 * so blocks placed in one test do not reach another.
 */
package org.syvirix.mace_limiter.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.loader.FabricHost;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Loads the entry point once, as the stand-in Fabric start does: its counter, limit and event
 * listeners are static, as they are for one server run.
 */
class MaceLimiterFabricTest {
    private static final PrintStream STDOUT = System.out;
    private static FabricHost host;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * A new world per test instance keeps the blocks map empty at the start of each test.
     */
    private final class_3218 world = new class_3218(new MinecraftServer(Path.of("run")));

    @BeforeAll
    static void load() throws Exception {
        // Built once; building it again would register its listeners a second time.
        host = new FabricHost();
    }

    @BeforeEach
    void captureOutput() {
        System.setOut(new PrintStream(out, true));
        // Undoes any setlimit from an earlier test, since the limit is static.
        host.runCommand(new class_2168(4), "macelimiter setlimit 10");
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(STDOUT);
    }

    private String as(int permissionLevel, String line) {
        out.reset();
        host.runCommand(new class_2168(permissionLevel), line);
        // Trimmed, so tests compare whole reply lines exactly.
        return out.toString().trim();
    }

    private class_1542 item(class_1792 kind, int count, int x) {
        return new class_1542(new class_2338(x, 64, 0), new class_1799(kind, count));
    }

    private String unload(class_1542 item, class_1297.class_5529 reason) {
        // Set directly before the unload listeners run, because they decide by the removal reason.
        item.removalReason = reason;
        out.reset();
        // The invoker calls every registered unload listener with this item and world.
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(item, world);
        return out.toString().trim();
    }

    @Test
    void commandsShowResetAndSetTheLimit() {
        assertEquals("[MaceLimiter/Fabric] New limit: 3", as(4, "macelimiter setlimit 3"));
        assertEquals("[MaceLimiter/Fabric] active=0, limit=3", as(4, "macelimiter status"));
        assertEquals("[MaceLimiter/Fabric] Counter reset.", as(4, "macelimiter reset"));
    }

    @Test
    void destroyedMaceCountsDownAndIsBroadcastButOneUnloadedWithItsChunkIsNot() {
        // field_26998 counts the stack as destroyed: 1 is reported, and the counter, already 0,
        // stays 0.
        assertEquals("[MaceLimiter/Fabric] 1 tracked mace(s) were destroyed/removed. (0/10)", unload(item(class_1802.field_49814, 1, 0), class_1297.class_5529.field_26998));
        // field_27000 prints nothing and counts nothing down.
        assertEquals("", unload(item(class_1802.field_49814, 1, 0), class_1297.class_5529.field_27000));
    }

    @Test
    void maceLoadedNearACrafterIsDiscarded() {
        // The class_2246.field_46797 block sits at (3, 66, -3); items load at x 0 and x -1.
        world.blocks.put(new class_2338(3, 66, -3), class_2246.field_46797);
        class_1542 near = item(class_1802.field_49814, 1, 0);
        class_1542 far = item(class_1802.field_49814, 1, -1);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(near, world);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(far, world);
        // The item at x 0 is removed with field_26999, while the one at x -1 is left unremoved.
        assertEquals(class_1297.class_5529.field_26999, near.method_35049());
        assertNull(far.method_35049());
    }

    @Test
    void badCommandsAreRefused() {
        assertEquals("Integer must not be less than 1, found 0", as(4, "macelimiter setlimit 0"));
        assertEquals("Unknown or incomplete command: macelimiter status", as(1, "macelimiter status"));
        assertEquals("[MaceLimiter/Fabric] active=0, limit=10", as(2, "macelimiter status"));
    }

    @Test
    void otherItemsAreIgnoredByBothHandlers() {
        // The class_2246.field_46797 block is placed at the item's own position, yet a plain
        // class_1792 item is neither removed nor counted.
        world.blocks.put(new class_2338(0, 64, 0), class_2246.field_46797);
        class_1542 stick = item(new class_1792(), 1, 0);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(stick, world);
        assertNull(stick.method_35049());
        assertEquals("", unload(stick, class_1297.class_5529.field_26999));
    }

    @Test
    void unloadCountsAnEmptyStackAsOneAndStopsAtZero() {
        // A stack of 0 is still reported as 1 mace; the second line shows 3 reported while the
        // counter stays at 0 rather than going below it.
        assertTrue(unload(item(class_1802.field_49814, 0, 0), class_1297.class_5529.field_26999).contains(" 1 tracked mace(s)"));
        assertTrue(unload(item(class_1802.field_49814, 3, 0), class_1297.class_5529.field_26998).endsWith(" 3 tracked mace(s) were destroyed/removed. (0/10)"));
    }
}
