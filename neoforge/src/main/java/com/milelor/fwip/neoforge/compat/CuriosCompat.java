/*
 * Lets a Dart Pouch equipped in a Curios slot serve as the player's worn pouch. It registers a
 * source with FwipCompat that looks the pouch up and writes changes back. Both operations go
 * through `slot`, which returns the first non-empty curio holding a DartPouchItem. `changed`
 * writes the given stack to that slot's identifier and index.
 */
package com.milelor.fwip.neoforge.compat;

import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.item.DartPouchItem;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Curios optional integration: an equipped Dart Pouch curio acts as the worn pouch. */
public final class CuriosCompat {

    /**
     * Static-only holder; never instantiated.
     */
    private CuriosCompat() {}

    public static void init() {
        FwipCompat.addWornPouchSource(new FwipCompat.WornPouchSource() {
            @Override
            public @Nullable ItemStack find(Player player) {
                // Null when the player has no curios inventory or no pouch is equipped.
                return CuriosCompat.slot(player).map(SlotResult::stack).orElse(null);
            }

            @Override
            public void changed(Player player, ItemStack pouch) {
                // The slot is looked up again at write time; if no pouch is equipped by then,
                // nothing is written.
                CuriosCompat.slot(player).ifPresent(result -> {
                    SlotContext ctx = result.slotContext();
                    ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(player);
                    if (inv != null) {
                        // Writing by identifier and index replaces exactly the slot the pouch was
                        // found in.
                        inv.setEquippedCurio(ctx.identifier(), ctx.index(), pouch);
                    }
                });
            }
        });
        FwipCompat.activated("curios", "Dart Pouch wearable in the belt slot");
    }

    private static Optional<SlotResult> slot(Player player) {
        ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(player);
        if (inv == null) {
            return Optional.empty();
        }
        // Empty stacks are skipped; with several pouches equipped, the first one Curios reports
        // wins.
        return inv.findFirstCurio(s -> !s.isEmpty() && s.getItem() instanceof DartPouchItem);
    }
}
