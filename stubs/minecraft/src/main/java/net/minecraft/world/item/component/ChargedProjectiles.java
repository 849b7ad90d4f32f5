// Stand-in for Minecraft's ChargedProjectiles: only what this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The projectiles a crossbow holds loaded. */
public record ChargedProjectiles(List<ItemStack> items) {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
