// Stand-in for Curios's SlotResult: only what this mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/** A slot found by a search, with the stack it holds. */
public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
