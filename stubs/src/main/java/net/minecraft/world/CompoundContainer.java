// Stand-in for the game's large chest container: two containers joined, the first one's slots first.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public class CompoundContainer extends Container {
    public final Container container1;
    public final Container container2;

    public CompoundContainer(Container container1, Container container2) {
        super(0);
        this.container1 = container1;
        this.container2 = container2;
    }

    @Override
    public int getContainerSize() {
        return container1.getContainerSize() + container2.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        int first = container1.getContainerSize();
        return slot < first ? container1.getItem(slot) : container2.getItem(slot - first);
    }
}
