// Stand-in for Minecraft's ItemUtils: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

/** Helpers for filling containers (a bottle becoming a filled bottle). */
public final class ItemUtils {
    private ItemUtils() {
    }

    /** One of {@code held} becomes {@code filled}: creative keeps the empty one; the result goes to the inventory or is dropped. */
    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack filled) {
        return createFilledResult(held, player, filled, true);
    }

    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack filled, boolean limitCreative) {
        boolean creative = player.hasInfiniteMaterials();
        if (limitCreative && creative) {
            if (!player.getInventory().contains(filled)) {
                player.getInventory().add(filled);
            }
            return held;
        }
        held.consume(1, player);
        if (held.isEmpty()) {
            return filled;
        }
        if (!player.getInventory().add(filled)) {
            player.drop(filled, false);
        }
        return held;
    }
}
