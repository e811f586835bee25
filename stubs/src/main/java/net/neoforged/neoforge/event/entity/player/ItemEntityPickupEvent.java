// Stand-in for NeoForge's events about a player picking up a dropped item, here after it happened.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/**
 * Its player is a ServerPlayer here, where NeoForge's is a Player.
 */
public abstract class ItemEntityPickupEvent extends Event {
    private final ServerPlayer player;
    private final ItemEntity itemEntity;

    protected ItemEntityPickupEvent(ServerPlayer player, ItemEntity itemEntity) {
        this.player = player;
        this.itemEntity = itemEntity;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ItemEntity getItemEntity() {
        return itemEntity;
    }

    /**
     * Lacks NeoForge's getCurrentStack.
     */
    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;

        public Post(ServerPlayer player, ItemEntity itemEntity, ItemStack originalStack) {
            super(player, itemEntity);
            this.originalStack = originalStack;
        }

        public ItemStack getOriginalStack() {
            return originalStack;
        }
    }
}
