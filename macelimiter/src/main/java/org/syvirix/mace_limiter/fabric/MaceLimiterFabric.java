/*
 * Limits maces: an operator command reports, resets or changes a shared counter and limit, an
 * unload listener lowers the counter when a mace item entity is destroyed or discarded and
 * announces it to all players, and a load listener discards any mace item entity that appears near
 * a crafter. Both values live in static fields that the command handlers and listeners read and
 * write, all registered from onInitialize.
 */
package org.syvirix.mace_limiter.fabric;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;

public final class MaceLimiterFabric implements ModInitializer {

    /**
     * Static, so shared by every instance; the command's integer(1) argument and the clamp in
     * setLimit keep it at 1 or more.
     */
    private static int limit = 10;
    /**
     * Never drops below zero: the unload listener clamps it and reset sets it to zero.
     */
    private static int active = 0;

    @Override
    public void onInitialize() {
        // Commands (Brigadier)
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(class_2170.method_9247("macelimiter")
                    .requires(src -> src.method_9259(2))
                    .then(class_2170.method_9247("status")
                            .executes(ctx -> status(ctx.getSource())))
                    .then(class_2170.method_9247("reset")
                            .executes(ctx -> reset(ctx.getSource())))
                    .then(class_2170.method_9247("setlimit")
                            .then(class_2170.method_9244("value", IntegerArgumentType.integer(1))
                                    .executes(ctx -> setLimit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "value"))))));
        });

        // On item entity destruction/merge -> active--
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (!(entity instanceof class_1542 item)) return;

            class_1799 stack = item.method_6983();
            if (!stack.method_31574(class_1802.field_49814)) return; // MACE
            // A mace unloaded with its chunk still exists; only one killed or discarded is gone.
            if (!item.method_35049().method_31486()) return;

            // A stack counts as at least one mace, so a stack of 3 removes 3 and an empty stack
            // still removes 1.
            int removed = Math.max(1, stack.method_7947());
            // With active at 2 and removed at 3, max(0, -1) leaves 0 rather than a negative count.
            active = Math.max(0, active - removed);
            world.method_8503()
                    .method_3760()
                    .method_43514(class_2561.method_43470("[MaceLimiter/Fabric] " + removed + " tracked mace(s) were destroyed/removed. (" + active + "/" + limit + ")"), false);
        });

        // On mace entity loading -> discard it if a crafter is nearby
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (!(entity instanceof class_1542 item)) return;

            class_1799 stack = item.method_6983();
            if (!stack.method_31574(class_1802.field_49814)) return;

            class_2338 centerPos = item.method_24515();
            // Scans the inclusive box 3 blocks out horizontally and 2 vertically around the item,
            // 7 × 5 × 7 = 245 positions.
            for (class_2338 pos : class_2338.method_10097(centerPos.method_10069(-3, -2, -3), centerPos.method_10069(3, 2, 3))) {
                if (world.method_8320(pos).method_27852(class_2246.field_46797)) {
                    // Discards the mace at the first crafter found; returning stops the scan so it
                    // is discarded only once.
                    item.method_31472();
                    return;
                }
            }
        });
    }

    private int status(class_2168 src) {
        // false sends the status only to the caller, while reset and setLimit pass true so other
        // operators also see the change.
        src.method_9226(() -> class_2561.method_43470("[MaceLimiter/Fabric] active=" + active + ", limit=" + limit), false);
        return 1;
    }

    private int reset(class_2168 src) {
        active = 0;
        src.method_9226(() -> class_2561.method_43470("[MaceLimiter/Fabric] Counter reset."), true);
        return 1;
    }

    private int setLimit(class_2168 src, int value) {
        // The argument already rejects values below 1; the clamp keeps limit at least 1 for any
        // other caller.
        limit = Math.max(1, value);
        src.method_9226(() -> class_2561.method_43470("[MaceLimiter/Fabric] New limit: " + limit), true);
        return 1;
    }
}
