// Stand-in for Bukkit's sounds.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ITEM_TRIDENT_RETURN, BLOCK_AMETHYST_BLOCK_RESONATE, UI_TOAST_CHALLENGE_COMPLETE
}
