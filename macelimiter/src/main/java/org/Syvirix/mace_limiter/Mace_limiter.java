/*
 * A NeoForge server mod that caps how many maces can exist at once. A crafted mace gets
 * custom-data tags with its owner, and a persisted counter (MaceLimiterState) goes up with each
 * allowed craft. It goes down when a tagged mace breaks, despawns, is removed as an item entity,
 * or is taken by /clear. When the counter reaches the limit from Config, crafts are reverted and
 * refunded, and crafting result slots are emptied every tick. The server reference set in
 * onServerStarting gates every handler and command, and it is null again after onServerStopped.
 * Chest contents seen on close are kept in memory only and feed the where and top reports.
 */
package org.Syvirix.mace_limiter;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

@Mod(Mace_limiter.MODID)
public class Mace_limiter {
    public static final String MODID = "mace_limiter";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Custom-data keys written by markTracked and read by isTrackedMace and ownerName. A mace
     * counts as tracked only when TRACKED_TAG_KEY holds boolean true.
     */
    private static final String TRACKED_TAG_KEY = "mace_limiter_tracked";
    private static final String OWNER_UUID_TAG_KEY = "mace_limiter_owner_uuid";
    private static final String OWNER_NAME_TAG_KEY = "mace_limiter_owner_name";

    /**
     * UUIDs of item entities whose next leave event must not lower the counter. onItemExpire and
     * onItemPickup add them, and the first matching onEntityLeaveLevel call removes them. It is
     * cleared when the server stops.
     */
    private final Set<UUID> ignoreNextLeave = new HashSet<>();
    /**
     * Owner name to tracked-mace count for each chest, as seen the last time a player closed it.
     * It lives only in memory, so chest figures in reports cover only chests closed since the
     * server started. An entry is dropped when a close finds no tracked maces.
     */
    private final Map<ChestRef, Map<String, Integer>> knownChestRecords = new HashMap<>();

    /**
     * Non-null only between server start and server stop. Handlers return early and commands
     * answer "not ready" while it is null.
     */
    private MinecraftServer server;
    /**
     * Defaults stay in place until onServerStarting loads the saved values.
     */
    private Config config = Config.defaultConfig();
    private MaceLimiterState state = MaceLimiterState.empty();
    /**
     * Cached result of active >= limit. Only onServerStarting and refreshLockState write it, and
     * onPlayerTick reads it to decide whether to clear crafting results.
     */
    private boolean craftingLocked;

    public Mace_limiter(IEventBus modEventBus, ModContainer modContainer) {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        server = event.getServer();
        config = Config.load(server, LOGGER);
        state = MaceLimiterState.load(server, LOGGER);
        // Example: with a saved count of 5 and a limit of 5, the server starts locked.
        craftingLocked = state.getActiveMaces() >= config.maceLimit();
        LOGGER.info("Mace Limiter loaded. activeMaces={}, maceLimit={}", state.getActiveMaces(), config.maceLimit());
        // Pass the opposite state so the current lock state is always announced on startup
        announceLockStateIfChanged(!craftingLocked);
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        if (server != null) {
            // Writes the counter one last time before the reference is dropped; the in-memory sets
            // are then cleared so nothing carries into the next server start.
            state.save(server, LOGGER);
        }
        ignoreNextLeave.clear();
        knownChestRecords.clear();
        server = null;
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Every subcommand needs permission level 2. Each handler returns 1 on success and 0 when
        // the server is not ready. setlimit rejects values below 1 at parse time through
        // IntegerArgumentType.integer(1).
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("macelimiter")
                .requires(source -> source.hasPermission(2))
                .executes(context -> help(context.getSource()))
                .then(Commands.literal("help")
                        .executes(context -> help(context.getSource())))
                .then(Commands.literal("reload")
                        .executes(context -> reloadConfig(context.getSource())))
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource())))
                .then(Commands.literal("where")
                        .executes(context -> where(context.getSource()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> wherePlayer(context.getSource(),
                                        EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("top")
                        .executes(context -> top(context.getSource())))
                .then(Commands.literal("reset")
                        .executes(context -> resetCounter(context.getSource())))
                .then(Commands.literal("setlimit")
                        .then(Commands.argument("value", IntegerArgumentType.integer(1))
                                .executes(context -> setLimit(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "value")))))
                .then(Commands.literal("preset")
                        .executes(context -> presetStatus(context.getSource()))
                        .then(Commands.literal("classic")
                                .executes(context -> setPreset(context.getSource(), Config.VisualPreset.CLASSIC)))
                        .then(Commands.literal("fireworks")
                                .executes(context -> setPreset(context.getSource(), Config.VisualPreset.FIREWORKS)))
                        .then(Commands.literal("royal")
                                .executes(context -> setPreset(context.getSource(), Config.VisualPreset.ROYAL)))
                        .then(Commands.literal("arcane")
                                .executes(context -> setPreset(context.getSource(), Config.VisualPreset.ARCANE)))
                        .then(Commands.literal("minimal")
                                .executes(context -> setPreset(context.getSource(), Config.VisualPreset.MINIMAL)))
                        .then(Commands.literal("custom")
                                .executes(context -> setPreset(context.getSource(), Config.VisualPreset.CUSTOM))));
        dispatcher.register(root);
    }

    /**
     * Lists the subcommands, one chat line each, only to the sender.
     */
    private int help(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("[MaceLimiter] Commands:"), false);
        source.sendSuccess(() -> Component.literal(" - /macelimiter help"), false);
        source.sendSuccess(() -> Component.literal(" - /macelimiter reload"), false);
        source.sendSuccess(() -> Component.literal(" - /macelimiter status"), false);
        source.sendSuccess(() -> Component.literal(" - /macelimiter where"), false);
        source.sendSuccess(() -> Component.literal(" - /macelimiter where <player>"), false);
        source.sendSuccess(() -> Component.literal(" - /macelimiter top"), false);
        source.sendSuccess(() -> Component.literal(" - /macelimiter reset"), false);
        source.sendSuccess(() -> Component.literal(" - /macelimiter setlimit <value>"), false);
        source.sendSuccess(() -> Component.literal(" - /macelimiter preset [classic|fireworks|royal|arcane|minimal|custom]"), false);
        return 1;
    }

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        if (server == null) {
            return;
        }
        // Matching is done on the raw command text. Both the plain and the namespaced form of the
        // clear command trigger the before/after comparison.
        ParseResults<CommandSourceStack> parse = event.getParseResults();
        String raw = parse.getReader().getString().trim();
        // Only online player inventories are compared, so maces that the command removes from
        // elsewhere do not change the counter here.
        if (!raw.startsWith("clear") && !raw.startsWith("minecraft:clear")) {
            return;
        }

        // Count before /clear runs, then compare on the next server task to see how many tracked maces it removed
        int before = countTrackedMacesInOnlineInventories();
        // server.schedule queues this work until after the current command, so the second count
        // sees the inventory after /clear. server.execute would run it at once when the command
        // comes from the console or a command block.
        server.schedule(new TickTask(server.getTickCount(), () -> reconcileAfterClear(before)));
    }

    @SubscribeEvent
    public void onMaceCrafted(PlayerEvent.ItemCraftedEvent event) {
        // Each server-side handler checks both the server reference and the logical side, so
        // client-side copies of events are ignored.
        if (server == null || event.getEntity().level().isClientSide()) {
            return;
        }

        ItemStack crafted = event.getCrafting();
        if (!isMace(crafted)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        // The count is forced to at least 1, so even a stack reporting zero items uses up one slot
        // of the limit.
        int craftedCount = Math.max(1, crafted.getCount());

        // Example: with limit 3 and active 2, one crafted mace gives 3 > 3, which is false, so the
        // craft goes through and the counter becomes 3. With active 3 the sum is 4 > 3 and the
        // craft is reverted.
        if (state.getActiveMaces() + craftedCount > config.maceLimit()) {
            // Reverting first takes untagged maces from the inventory, up to the crafted amount.
            // If too few are found, the event's stack is removed directly and the whole amount is
            // counted as reverted.
            int removed = removeUntrackedMacesFromInventory(player, craftedCount);
            if (removed < craftedCount) {
                player.getInventory().removeItem(crafted);
                removed = craftedCount;
            }

            // Each reverted mace gives back one breeze rod and one heavy core. broadcastChanges
            // then pushes the changed inventory to the client.
            refundIngredients(player, removed);
            player.inventoryMenu.broadcastChanges();
            player.sendSystemMessage(Component.literal("[MaceLimiter] Craft blocked: mace limit reached."));
            return;
        }

        // Allowed path. The event's stack is tagged, then untagged maces in the inventory are
        // tagged until at least the crafted count is reached. The count is saved before the
        // announcement. refreshLockState runs last, so a limit-reached broadcast follows the craft
        // broadcast.
        markTracked(crafted, player);
        markUntrackedMacesInInventory(player, craftedCount);
        state.increment(craftedCount);
        state.save(server, LOGGER);
        announceCrafted(player, craftedCount);
        celebrateCraft(player, craftedCount);
        refreshLockState();
    }

    @SubscribeEvent
    public void onPlayerDestroyItem(PlayerDestroyItemEvent event) {
        if (server == null || event.getEntity().level().isClientSide()) {
            return;
        }

        ItemStack original = event.getOriginal();
        // Each tracked mace that breaks lowers the counter by one, whatever the stack count.
        if (!isTrackedMace(original)) {
            return;
        }
        decrementAndAnnounce("A tracked mace was destroyed and a crafting slot was freed.", 1);
    }

    @SubscribeEvent
    public void onItemExpire(ItemExpireEvent event) {
        if (server == null || event.getEntity().level().isClientSide()) {
            return;
        }

        ItemEntity itemEntity = event.getEntity();
        ItemStack stack = itemEntity.getItem();
        if (!isTrackedMace(stack)) {
            return;
        }

        // Already counted here, so the following leave event must not decrement again
        ignoreNextLeave.add(itemEntity.getUUID());

        decrementAndAnnounce("A tracked mace despawned and a crafting slot was freed.", stack.getCount());
    }

    @SubscribeEvent
    public void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (server == null || event.getPlayer().level().isClientSide()) {
            return;
        }

        ItemStack stack = event.getOriginalStack();
        // After a pickup the mace still exists in the player's inventory, so the removal of its
        // item entity must not count as a loss.
        if (isTrackedMace(stack)) {
            ignoreNextLeave.add(event.getItemEntity().getUUID());
        }
    }

    @SubscribeEvent
    public void onContainerClose(PlayerContainerEvent.Close event) {
        if (server == null || event.getEntity().level().isClientSide()) {
            return;
        }

        // Only chest-style menus are recorded. Ender chests are skipped because buildHolderSummary
        // reads each online player's ender chest directly.
        if (!(event.getContainer() instanceof ChestMenu chestMenu)) {
            return;
        }

        Container container = chestMenu.getContainer();
        if (container instanceof PlayerEnderChestContainer) {
            return;
        }

        // Only block-entity containers have a position that can become a ChestRef key. A large
        // chest joins two of them and is recorded at its first half.
        Container holder = container instanceof CompoundContainer compound ? compound.container1 : container;
        if (!(holder instanceof BlockEntity blockEntity)) {
            return;
        }

        Level level = blockEntity.getLevel();
        if (level == null) {
            return;
        }

        ChestRef chestRef = new ChestRef(level.dimension(), blockEntity.getBlockPos().getX(), blockEntity.getBlockPos().getY(), blockEntity.getBlockPos().getZ());
        // The whole container is counted, so a large chest's two halves are summed under the
        // single first-half key.
        Map<String, Integer> ownerCounts = countOwnersInContainer(container);
        // An empty result removes the record, so chests emptied of tracked maces stop showing in
        // reports.
        if (ownerCounts.isEmpty()) {
            knownChestRecords.remove(chestRef);
        } else {
            knownChestRecords.put(chestRef, ownerCounts);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs after every player tick but does nothing while crafting is unlocked.
        if (server == null || !craftingLocked || event.getEntity().level().isClientSide()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!(player.containerMenu instanceof AbstractCraftingMenu craftingMenu)) {
            return;
        }

        // While locked, clear any mace shown in the crafting result slot
        Slot resultSlot = craftingMenu.getResultSlot();
        ItemStack result = resultSlot.getItem();
        // Any mace is cleared, tagged or not. broadcastChanges syncs the now empty slot to the
        // client so the result disappears from view.
        if (!result.isEmpty() && result.is(Items.MACE)) {
            resultSlot.setByPlayer(ItemStack.EMPTY);
            resultSlot.setChanged();
            craftingMenu.broadcastChanges();
        }
    }

    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (server == null || event.getLevel().isClientSide()) {
            return;
        }

        Entity entity = event.getEntity();
        if (!(entity instanceof ItemEntity itemEntity)) {
            return;
        }
        // Only tracked maces are counted. Untagged item entities never affected the counter, so
        // their removal is ignored.
        if (!isTrackedMace(itemEntity.getItem())) {
            return;
        }

        UUID id = entity.getUUID();
        // remove both tests and clears the entry, so each ignore mark covers exactly one leave
        // event.
        if (ignoreNextLeave.remove(id)) {
            return;
        }

        Entity.RemovalReason reason = entity.getRemovalReason();
        // Unloading with a chunk or moving to another dimension keeps the mace in the world, so
        // neither frees a slot. Any other removal reason lowers the counter by the stack count.
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            return;
        }

        decrementAndAnnounce("A tracked mace entity was removed and a crafting slot was freed.", itemEntity.getItem().getCount());
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (server == null || event.getLevel().isClientSide()) {
            return;
        }

        if (!(event.getEntity() instanceof ItemEntity itemEntity)) {
            return;
        }

        ItemStack stack = itemEntity.getItem();
        // Only untagged maces are candidates. Tagged maces dropped by players are left alone.
        if (!isMace(stack) || isTrackedMace(stack)) {
            return;
        }

        // Untracked maces dropped by a nearby crafter bypass the limit, so remove them
        if (!isLikelyCrafterOutput(itemEntity)) {
            return;
        }

        // Untagged mace item entities that appear near a crafter are deleted before they can be
        // picked up.
        itemEntity.discard();
    }

    /**
     * Scans a box reaching 3 blocks horizontally and 2 vertically around the entity's block, which
     * is 7 x 5 x 7 = 245 positions. Example: an item at block (10, 64, 10) checks x 7..13, y
     * 62..66 and z 7..13. It returns true at the first crafter found.
     */
    private boolean isLikelyCrafterOutput(ItemEntity itemEntity) {
        if (!(itemEntity.level() instanceof ServerLevel level)) {
            return false;
        }

        BlockPos center = BlockPos.containing(itemEntity.getX(), itemEntity.getY(), itemEntity.getZ());
        for (BlockPos cursor : BlockPos.betweenClosed(center.offset(-3, -2, -3), center.offset(3, 2, 3))) {
            if (level.getBlockState(cursor).is(Blocks.CRAFTER)) {
                return true;
            }
        }
        return false;
    }

    private int reloadConfig(CommandSourceStack source) {
        if (server == null) {
            source.sendFailure(Component.literal("[MaceLimiter] Server is not ready yet."));
            return 0;
        }

        // refreshLockState follows the reload so a changed limit takes effect at once. Example:
        // with 4 active and a new limit of 3, crafting locks and the limit message is broadcast.
        config = Config.load(server, LOGGER);
        refreshLockState();
        source.sendSuccess(() -> Component.literal("[MaceLimiter] Reloaded config.yml. active=" + state.getActiveMaces() + ", limit=" + config.maceLimit() + ", preset=" + config.preset().configValue()), true);
        return 1;
    }

    private int status(CommandSourceStack source) {
        // The lock flag is recomputed here instead of read from craftingLocked, so the reply
        // always matches the current counter and limit.
        boolean locked = state.getActiveMaces() >= config.maceLimit();
        source.sendSuccess(() -> Component.literal("[MaceLimiter] Status: active=" + state.getActiveMaces() + ", limit=" + config.maceLimit() + ", preset=" + config.preset().configValue() + ", recipe=" + (locked ? "DISABLED" : "ENABLED")), false);
        return 1;
    }

    private int setLimit(CommandSourceStack source, int value) {
        if (server == null) {
            source.sendFailure(Component.literal("[MaceLimiter] Server is not ready yet."));
            return 0;
        }

        // The config that Config.save returns replaces the current one, and the lock is
        // re-evaluated against the new limit.
        config = Config.save(server, LOGGER, config.withLimit(value));
        refreshLockState();
        source.sendSuccess(() -> Component.literal("[MaceLimiter] New limit saved: " + config.maceLimit()), true);
        return 1;
    }

    private int presetStatus(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("[MaceLimiter] Current preset: " + config.preset().configValue()), false);
        return 1;
    }

    private int setPreset(CommandSourceStack source, Config.VisualPreset preset) {
        if (server == null) {
            source.sendFailure(Component.literal("[MaceLimiter] Server is not ready yet."));
            return 0;
        }

        // Preset changes go through the same save-and-refresh path as limit changes.
        config = Config.save(server, LOGGER, config.withPreset(preset));
        refreshLockState();
        source.sendSuccess(() -> Component.literal("[MaceLimiter] Preset saved: " + config.preset().configValue()), true);
        return 1;
    }

    private int where(CommandSourceStack source) {
        if (server == null) {
            source.sendFailure(Component.literal("[MaceLimiter] Server is not ready yet."));
            return 0;
        }

        // Entries are sorted by total, largest first. Ties come out in HashMap order. Each holder
        // line is followed by one line per recorded chest.
        Map<String, HolderSummary> summaries = buildHolderSummary();
        if (summaries.isEmpty()) {
            source.sendSuccess(() -> Component.literal("[MaceLimiter] No tracked maces found for online players."), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("[MaceLimiter] Holder report:"), false);
        summaries.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue().total(), a.getValue().total()))
                .forEach(entry -> {
                    HolderSummary summary = entry.getValue();
                    String line = " - " + entry.getKey()
                            + ": total=" + summary.total()
                            + ", inventory=" + summary.inventory
                            + ", ender_chest=" + summary.enderChest
                            + ", chests=" + summary.chest;
                    source.sendSuccess(() -> Component.literal(line), false);
                    for (String location : summary.chestLocations) {
                        source.sendSuccess(() -> Component.literal("    chest: " + location), false);
                    }
                });
        return 1;
    }

    private int wherePlayer(CommandSourceStack source, ServerPlayer target) {
        if (server == null) {
            source.sendFailure(Component.literal("[MaceLimiter] Server is not ready yet."));
            return 0;
        }

        Map<String, HolderSummary> summaries = buildHolderSummary();
        // Lookup is by the player's current name, which is the key buildHolderSummary uses for
        // inventory counts and for chest owners.
        HolderSummary summary = summaries.get(target.getName().getString());
        if (summary == null || summary.total() <= 0) {
            source.sendSuccess(() -> Component.literal("[MaceLimiter] " + target.getName().getString() + " has no tracked maces in known storage."), false);
            return 1;
        }

        String line = "[MaceLimiter] " + target.getName().getString()
                + ": total=" + summary.total()
                + ", inventory=" + summary.inventory
                + ", ender_chest=" + summary.enderChest
                + ", chests=" + summary.chest;
        source.sendSuccess(() -> Component.literal(line), false);
        for (String location : summary.chestLocations) {
            source.sendSuccess(() -> Component.literal("    chest: " + location), false);
        }
        return 1;
    }

    private int top(CommandSourceStack source) {
        if (server == null) {
            source.sendFailure(Component.literal("[MaceLimiter] Server is not ready yet."));
            return 0;
        }

        Map<String, HolderSummary> summaries = buildHolderSummary();
        if (summaries.isEmpty()) {
            source.sendSuccess(() -> Component.literal("[MaceLimiter] No tracked maces found for online players."), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("[MaceLimiter] Top holders:"), false);
        // Same ordering as the where report, cut to the first ten holders and showing totals only.
        summaries.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue().total(), a.getValue().total()))
                .limit(10)
                .forEach(entry -> source.sendSuccess(() -> Component.literal(" - " + entry.getKey() + ": " + entry.getValue().total()), false));
        return 1;
    }

    private int resetCounter(CommandSourceStack source) {
        if (server == null) {
            source.sendFailure(Component.literal("[MaceLimiter] Server is not ready yet."));
            return 0;
        }

        // Only the counter is reset. Tags on existing maces stay, so later losses of those maces
        // are still reported, but they cannot push the counter below zero.
        state.reset();
        state.save(server, LOGGER);
        refreshLockState();
        source.sendSuccess(() -> Component.literal("[MaceLimiter] Tracked mace counter reset to 0."), true);
        return 1;
    }

    /**
     * Shared by every loss path. The counter is saved, the loss is broadcast, and the lock is
     * re-evaluated.
     */
    private void decrementAndAnnounce(String reason, int amount) {
        // Clamps the amount to the range 0..active so the counter never goes negative. Example:
        // with 2 active and 5 removed, only 2 are subtracted. With 0 active nothing happens and
        // nothing is broadcast.
        int toRemove = Math.max(0, Math.min(amount, state.getActiveMaces()));
        if (toRemove <= 0) {
            return;
        }

        state.decrement(toRemove);
        state.save(server, LOGGER);
        announceDestroyed(toRemove);
        LOGGER.info("[MaceLimiter] {} ({}/{})", reason, state.getActiveMaces(), config.maceLimit());
        refreshLockState();
    }

    private void reconcileAfterClear(int beforeTrackedInPlayers) {
        if (server == null) {
            return;
        }

        int afterTrackedInPlayers = countTrackedMacesInOnlineInventories();
        // A negative difference, where players gained tracked maces in between, counts as zero.
        int removed = Math.max(0, beforeTrackedInPlayers - afterTrackedInPlayers);
        if (removed > 0) {
            decrementAndAnnounce("A command removed tracked maces from player inventories.", removed);
        }
    }

    private int countTrackedMacesInOnlineInventories() {
        if (server == null) {
            return 0;
        }

        int total = 0;
        // Sums stack counts over every slot of each online player's inventory.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (isTrackedMace(stack)) {
                    total += stack.getCount();
                }
            }
        }
        return total;
    }

    private int removeUntrackedMacesFromInventory(ServerPlayer player, int maxToRemove) {
        int removed = 0;
        // Stacks are shrunk in place, and the loop stops as soon as maxToRemove items have been
        // taken. The return value is the number actually removed, which may be lower.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && removed < maxToRemove; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isMace(stack) && !isTrackedMace(stack)) {
                int take = Math.min(stack.getCount(), maxToRemove - removed);
                stack.shrink(take);
                removed += take;
            }
        }
        return removed;
    }

    private void markUntrackedMacesInInventory(ServerPlayer player, int maxToMark) {
        int marked = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && marked < maxToMark; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isMace(stack) && !isTrackedMace(stack)) {
                markTracked(stack, player);
                // Whole stacks are tagged, so the tagged total can exceed maxToMark by the size of
                // the last stack.
                marked += stack.getCount();
            }
        }
    }

    private void markTracked(ItemStack stack, ServerPlayer owner) {
        if (!isMace(stack)) {
            return;
        }

        // The tag gets the tracked flag plus the owner's UUID and current name, so a later rename
        // does not change the stored name. Non-mace stacks are left untouched.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(TRACKED_TAG_KEY, true);
            tag.putString(OWNER_UUID_TAG_KEY, owner.getUUID().toString());
            tag.putString(OWNER_NAME_TAG_KEY, owner.getName().getString());
        });
    }

    private boolean isTrackedMace(ItemStack stack) {
        if (!isMace(stack)) {
            return false;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // The presence check comes first, so stacks without the key are rejected without copying
        // the tag.
        if (customData == null || !customData.contains(TRACKED_TAG_KEY)) {
            return false;
        }

        CompoundTag tag = customData.copyTag();
        // Returns false when the key holds no boolean value.
        return tag.getBooleanOr(TRACKED_TAG_KEY, false);
    }

    private Map<String, Integer> countOwnersInContainer(Container container) {
        Map<String, Integer> ownerCounts = new HashMap<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!isTrackedMace(stack)) {
                continue;
            }
            // Example: stacks of 1 and 1 owned by Steve and 1 owned by Alex give Steve=2 and
            // Alex=1. Owners without a stored name fall back to ownerName's UUID or "Unknown".
            ownerCounts.merge(ownerName(stack), stack.getCount(), Integer::sum);
        }
        return ownerCounts;
    }

    private Map<String, HolderSummary> buildHolderSummary() {
        Map<String, HolderSummary> holders = new HashMap<>();
        Set<String> onlineNames = new HashSet<>();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String name = player.getName().getString();
            onlineNames.add(name);
            // Every online player gets an entry, even with nothing found. Empty entries are
            // removed at the end.
            HolderSummary summary = holders.computeIfAbsent(name, ignored -> new HolderSummary());

            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                // Only maces whose stored owner name matches the holder's name, ignoring case,
                // count toward that holder. A player carrying someone else's mace adds nothing to
                // either player's figures.
                if (isTrackedMace(stack) && ownerName(stack).equalsIgnoreCase(name)) {
                    summary.inventory += stack.getCount();
                }
            }

            // Ender chests are read live from each online player rather than from
            // knownChestRecords.
            PlayerEnderChestContainer ender = player.getEnderChestInventory();
            for (int slot = 0; slot < ender.getContainerSize(); slot++) {
                ItemStack stack = ender.getItem(slot);
                if (isTrackedMace(stack) && ownerName(stack).equalsIgnoreCase(name)) {
                    summary.enderChest += stack.getCount();
                }
            }
        }

        for (Map.Entry<ChestRef, Map<String, Integer>> entry : knownChestRecords.entrySet()) {
            ChestRef ref = entry.getKey();
            for (Map.Entry<String, Integer> ownerCount : entry.getValue().entrySet()) {
                String owner = ownerCount.getKey();
                // Chest records count only for owners who are online. The set lookup is
                // case-sensitive, unlike the inventory name check above.
                if (!onlineNames.contains(owner)) {
                    continue;
                }
                HolderSummary summary = holders.computeIfAbsent(owner, ignored -> new HolderSummary());
                int amount = ownerCount.getValue();
                summary.chest += amount;
                // Each recorded chest adds a line showing its dimension, coordinates and that
                // owner's count there.
                summary.chestLocations.add(ref.dimension.location() + " @ " + ref.x + " " + ref.y + " " + ref.z + " (" + amount + ")");
            }
        }

        // Drops every holder with a total of zero, so an empty map means no online player owns any
        // tracked mace.
        holders.entrySet().removeIf(entry -> entry.getValue().total() <= 0);
        return holders;
    }

    private String ownerName(ItemStack stack) {
        if (!isTrackedMace(stack)) {
            return "Unknown";
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return "Unknown";
        }

        CompoundTag tag = customData.copyTag();
        // The stored name is preferred, then the stored UUID string, then "Unknown". Names are
        // trimmed, so a name made only of spaces falls through to the UUID.
        String ownerName = tag.getStringOr(OWNER_NAME_TAG_KEY, "").trim();
        if (!ownerName.isEmpty()) {
            return ownerName;
        }

        String ownerUuid = tag.getStringOr(OWNER_UUID_TAG_KEY, "").trim();
        if (!ownerUuid.isEmpty()) {
            return ownerUuid;
        }
        return "Unknown";
    }

    /**
     * Mutable per-player counters filled in by buildHolderSummary. total() adds inventory, ender
     * chest and chest counts.
     */
    private static final class HolderSummary {
        int inventory;
        int enderChest;
        int chest;
        /**
         * Each entry is a ready-to-print location line for the reports.
         */
        final List<String> chestLocations = new ArrayList<>();

        int total() {
            return inventory + enderChest + chest;
        }
    }

    /**
     * Map key for knownChestRecords, made of a dimension and block coordinates.
     */
    private static final class ChestRef {
        private final ResourceKey<Level> dimension;
        private final int x;
        private final int y;
        private final int z;

        private ChestRef(ResourceKey<Level> dimension, int x, int y, int z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Two refs are equal only when all four fields match, so the same coordinates in another
         * dimension form a separate key.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ChestRef chestRef)) {
                return false;
            }
            return x == chestRef.x
                    && y == chestRef.y
                    && z == chestRef.z
                    && Objects.equals(dimension, chestRef.dimension);
        }

        /**
         * The hash covers the same four fields as equals, as HashMap keys require.
         */
        @Override
        public int hashCode() {
            return Objects.hash(dimension, x, y, z);
        }
    }

    private boolean isMace(ItemStack stack) {
        // The empty check comes first, so empty stacks never count as maces.
        return !stack.isEmpty() && stack.is(Items.MACE);
    }

    private void refreshLockState() {
        boolean wasLocked = craftingLocked;
        // The lock is recomputed from the counter and limit every time, and
        // announceLockStateIfChanged compares the result with the previous value.
        craftingLocked = state.getActiveMaces() >= config.maceLimit();
        announceLockStateIfChanged(wasLocked);
    }

    private void announceLockStateIfChanged(boolean wasLocked) {
        // Only a change between locked and unlocked is logged, and only the change to locked also
        // broadcasts to players.
        if (wasLocked == craftingLocked) {
            return;
        }

        if (craftingLocked) {
            LOGGER.info("[MaceLimiter] Mace recipe is now DISABLED (limit reached). active={}/{}", state.getActiveMaces(), config.maceLimit());
            announceLimitReached();
        } else {
            LOGGER.info("[MaceLimiter] Mace recipe is now ENABLED. active={}/{}", state.getActiveMaces(), config.maceLimit());
        }
    }

    private void refundIngredients(ServerPlayer player, int craftsBlocked) {
        // The loop gives back one breeze rod and one heavy core for each blocked mace.
        for (int i = 0; i < craftsBlocked; i++) {
            giveOrDrop(player, new ItemStack(Items.BREEZE_ROD));
            giveOrDrop(player, new ItemStack(Items.HEAVY_CORE));
        }
    }

    private void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // Inventory.add places what fits. Whatever is left in the stack is dropped at the player,
        // so nothing is lost when the inventory is full.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private void announceCrafted(ServerPlayer player, int craftedCount) {
        if (!config.presentation().announceCrafted()) {
            return;
        }

        // Example: a count of 1 reads "a Mace", and 3 reads "3 Maces".
        String countText = craftedCount == 1 ? "a Mace" : craftedCount + " Maces";
        Component message = renderTemplate(config.presentation().craftedMessage(), player.getName().getString(), countText,
                resolveColor(config.presentation().playerColor()),
                resolveColor(config.presentation().countColor()),
                resolveColor(config.presentation().metaColor()));
        // The message goes to every online player and is also logged as plain text.
        if (server != null) {
            server.getPlayerList().broadcastSystemMessage(message, false);
            LOGGER.info(message.getString());
        }
    }

    private void celebrateCraft(ServerPlayer player, int craftedCount) {
        if (!config.presentation().effectsEnabled()) {
            return;
        }

        ServerLevel level = player.level();
        double x = player.getX();
        // Particles are centred one block above the player's feet.
        double y = player.getY() + 1.0;
        double z = player.getZ();

        // Each mace beyond the first adds 4 primary particles, capped at 64 and kept at least 1.
        // Example: base 20 and 3 maces give 20 + 2*4 = 28.
        int primaryCount = Math.min(64, Math.max(1, config.presentation().primaryParticleCount() + (craftedCount - 1) * 4));
        // Each extra mace adds 2 secondary particles, clamped to 0..64. At zero the secondary
        // burst is skipped. Example: base 10 and 3 maces give 14.
        int secondaryCount = Math.min(64, Math.max(0, config.presentation().secondaryParticleCount() + (craftedCount - 1) * 2));

        ParticleOptions primaryParticle = resolveParticle(config.presentation().primaryParticle());
        ParticleOptions secondaryParticle = resolveParticle(config.presentation().secondaryParticle());

        level.sendParticles(primaryParticle, x, y, z, primaryCount, config.presentation().spreadXz(), config.presentation().spreadY(), config.presentation().spreadXz(), config.presentation().speed());
        if (secondaryCount > 0) {
            // The secondary burst appears 0.4 blocks higher and moves at half the configured
            // speed.
            level.sendParticles(secondaryParticle, x, y + 0.4, z, secondaryCount, config.presentation().spreadXz(), config.presentation().spreadY(), config.presentation().spreadXz(), config.presentation().speed() * 0.5);
        }

        SoundEvent soundEvent = resolveSound(config.presentation().sound());
        // With a null player argument, the sound plays for everyone nearby, including the crafter.
        level.playSound(null, player.blockPosition(), soundEvent, SoundSource.PLAYERS, config.presentation().soundVolume(), config.presentation().soundPitch());

        if (config.presentation().actionbarEnabled()) {
            // With the overlay flag set to true, the text goes to the action bar instead of chat.
            player.displayClientMessage(legacyAmpToComponent(config.presentation().actionbarMessage()), true);
        }
    }

    private void announceLimitReached() {
        if (server == null || !config.presentation().announceLimitReached()) {
            return;
        }

        // Player and count are passed as empty strings, so {player} and {count} in this template
        // render as nothing.
        Component message = renderTemplate(config.presentation().limitReachedMessage(), "", "",
                resolveColor(config.presentation().playerColor()),
                resolveColor(config.presentation().countColor()),
                resolveColor(config.presentation().metaColor()));
        server.getPlayerList().broadcastSystemMessage(message, false);
        LOGGER.info(message.getString());
    }

    private void announceDestroyed(int amount) {
        if (server == null || amount <= 0) {
            return;
        }

        // This is called after the counter has been lowered, so the (active/limit) part shows the
        // new value.
        String removedText = amount == 1 ? "1 tracked mace" : amount + " tracked maces";
        Component message = Component.empty()
            .append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("MaceLimiter").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
            .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal(removedText).withStyle(ChatFormatting.RED))
            .append(Component.literal(" was destroyed/removed. ").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("(" + state.getActiveMaces() + "/" + config.maceLimit() + ")")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        server.getPlayerList().broadcastSystemMessage(message, false);
        LOGGER.info(message.getString());
    }

    private Component renderTemplate(String template, String playerName, String countText,
                                     ChatFormatting playerColor, ChatFormatting countColor, ChatFormatting metaColor) {
        // The prefix is turned into section-sign codes before it is inserted. Its formatting is
        // then parsed together with the rest of the template.
        String prefix = colorizeAmpCodes(config.presentation().prefix());
        // Placeholders for player and count are swapped for markers so they can be styled separately
        String normalized = template
                .replace("{prefix}", prefix)
                .replace("{player}", "<<PLAYER>>")
                .replace("{count}", "<<COUNT>>")
                .replace("{active}", String.valueOf(state.getActiveMaces()))
                .replace("{limit}", String.valueOf(config.maceLimit()));

        MutableComponent output = Component.empty();
        // A limit of -1 keeps empty trailing pieces, so a template ending in {player} still has a
        // slot for the name. Example: "{player} crafted {count}" splits into "" and " crafted
        // <<COUNT>>", and the bold, coloured name goes between them.
        String[] segments = normalized.split("<<PLAYER>>", -1);
        for (int i = 0; i < segments.length; i++) {
            appendCountAwareSegment(output, segments[i], countText, countColor, metaColor);
            // The name is appended only between pieces, and only when it is non-empty.
            if (i < segments.length - 1 && !playerName.isEmpty()) {
                output.append(Component.literal(playerName).withStyle(playerColor, ChatFormatting.BOLD));
            }
        }
        return output;
    }

    private void appendCountAwareSegment(MutableComponent output, String segment, String countText,
                                         ChatFormatting countColor, ChatFormatting metaColor) {
        // Splits on the count marker the same way, inserting countText in countColor between the
        // pieces.
        String[] countSegments = segment.split("<<COUNT>>", -1);
        for (int j = 0; j < countSegments.length; j++) {
            // Each literal piece is parsed for & codes, copied, and given metaColor on its outer
            // component. Parts that set their own colour through codes keep it, because child
            // styles override the parent's.
            output.append(legacyAmpToComponent(countSegments[j]).copy().withStyle(metaColor));
            if (j < countSegments.length - 1 && !countText.isEmpty()) {
                output.append(Component.literal(countText).withStyle(countColor));
            }
        }
    }

    private ChatFormatting resolveColor(String raw) {
        // Blank or null input, unknown names, and formatting-only names such as "bold" all fall
        // back to GRAY. Example: " dark_aqua " becomes DARK_AQUA.
        if (raw == null || raw.isBlank()) {
            return ChatFormatting.GRAY;
        }

        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        try {
            ChatFormatting color = ChatFormatting.valueOf(normalized);
            return color.isColor() ? color : ChatFormatting.GRAY;
        } catch (IllegalArgumentException ignored) {
            return ChatFormatting.GRAY;
        }
    }

    private ParticleOptions resolveParticle(String raw) {
        // A few aliases are accepted for each particle. Anything else, including null, gives the
        // totem particle.
        String key = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "firework", "fireworks" -> ParticleTypes.FIREWORK;
            case "happy_villager", "villager" -> ParticleTypes.HAPPY_VILLAGER;
            case "end_rod", "endrod" -> ParticleTypes.END_ROD;
            case "crit" -> ParticleTypes.CRIT;
            case "enchant", "enchanting" -> ParticleTypes.ENCHANT;
            default -> ParticleTypes.TOTEM_OF_UNDYING;
        };
    }

    private SoundEvent resolveSound(String raw) {
        // Unrecognised or null names give the challenge-complete toast sound.
        String key = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "levelup", "player_levelup" -> SoundEvents.PLAYER_LEVELUP;
            case "trident_return" -> SoundEvents.TRIDENT_RETURN;
            case "amethyst" -> SoundEvents.AMETHYST_BLOCK_RESONATE;
            default -> SoundEvents.UI_TOAST_CHALLENGE_COMPLETE;
        };
    }

    private String colorizeAmpCodes(String input) {
        // Every '&' followed by a character becomes a section sign plus that character, and both
        // are consumed. Example: "&6Gold" becomes "§6Gold". A trailing '&' with nothing after it
        // stays as it is.
        if (input == null || input.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char current = input.charAt(i);
            if (current == '&' && i + 1 < input.length()) {
                builder.append('§').append(input.charAt(i + 1));
                i++;
            } else {
                builder.append(current);
            }
        }
        return builder.toString();
    }

    private Component legacyAmpToComponent(String input) {
        // Converts & codes to section signs first, then walks the text building one styled literal
        // component for each run between codes.
        String text = colorizeAmpCodes(input);
        MutableComponent output = Component.empty();

        Style style = Style.EMPTY;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Before each code, the buffered text is flushed with the style in force so far, so
            // every run keeps the formatting that came before it.
            if (c == '§' && i + 1 < text.length()) {
                if (!buffer.isEmpty()) {
                    output.append(Component.literal(buffer.toString()).setStyle(style));
                    buffer.setLength(0);
                }

                i++;
                // Unknown code characters are dropped without changing the style. Formats add up,
                // and RESET goes back to an empty style. Example: "&aHi &lthere" gives "Hi " in
                // green and "there" in green bold.
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(i));
                if (format != null) {
                    style = format == ChatFormatting.RESET ? Style.EMPTY : style.applyFormat(format);
                }
            } else {
                buffer.append(c);
            }
        }

        // Any text after the last code is flushed at the end. A lone trailing section sign is kept
        // as plain text.
        if (!buffer.isEmpty()) {
            output.append(Component.literal(buffer.toString()).setStyle(style));
        }

        return output;
    }
}
