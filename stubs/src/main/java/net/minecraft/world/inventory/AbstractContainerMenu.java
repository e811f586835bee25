// Stand-in for the game's open menu; there is no client to send changes to.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void broadcastChanges() {
    }
}
