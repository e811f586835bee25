// Stand-in for the game's crafting menu: its result slot.
package net.minecraft.world.inventory;

public class AbstractCraftingMenu extends AbstractContainerMenu {
    private final Slot resultSlot = new Slot();

    public Slot getResultSlot() {
        return resultSlot;
    }
}
