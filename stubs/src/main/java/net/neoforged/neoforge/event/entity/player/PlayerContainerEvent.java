// Stand-in for NeoForge's events about a player's menu, here its closing.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Takes a ServerPlayer here, not NeoForge's Player, and there is no Open event.
 */
public abstract class PlayerContainerEvent extends PlayerEvent {
    private final AbstractContainerMenu container;

    protected PlayerContainerEvent(ServerPlayer player, AbstractContainerMenu container) {
        super(player);
        this.container = container;
    }

    public AbstractContainerMenu getContainer() {
        return container;
    }

    public static class Close extends PlayerContainerEvent {
        public Close(ServerPlayer player, AbstractContainerMenu container) {
            super(player, container);
        }
    }
}
