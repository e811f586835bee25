// Stand-in for the game's player: name, inventory, ender chest, open menu; what it is shown is printed.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Entity {
    public final AbstractCraftingMenu inventoryMenu = new AbstractCraftingMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final String name;
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();

    public ServerPlayer(ServerLevel level, String name) {
        super(level, 0.5, 64, 0.5);
        this.name = name;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChest;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[to " + name + "] " + message.getString());
    }

    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println("[" + (overlay ? "action bar" : "to") + " " + name + "] " + message.getString());
    }

    /**
     * The item entity is returned but never added to the level, so no join event fires; the game
     * spawns it in the world.
     */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        System.out.println("[" + name + " drops an item]");
        return new ItemEntity(level(), getX(), getY(), getZ(), stack);
    }
}
