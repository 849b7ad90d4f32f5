package com.milelor.fwip.compat.trinkets;

import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.item.DartPouchItem;

import eu.pb4.trinkets.api.TrinketAttachment;
import eu.pb4.trinkets.api.TrinketSlotAccess;
import eu.pb4.trinkets.api.TrinketsApi;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The Trinkets source: a Dart Pouch worn in a Trinkets slot is offered as a worn pouch, and a
 * changed pouch stack is written back to its slot via {@code set}.
 */
public final class TrinketsCompat {
    private TrinketsCompat() {
    }

    public static void init() {
        FwipCompat.addWornPouchSource(new FwipCompat.WornPouchSource() {
            @Override
            public @Nullable ItemStack find(Player player) {
                Optional<TrinketSlotAccess> slot = slot(player);
                // No Trinkets attachment or no worn pouch gives null.
                return slot.map(TrinketSlotAccess::get).orElse(null);
            }

            @Override
            public void changed(Player player, ItemStack pouch) {
                // The slot is looked up again here; if no pouch is worn any more, the write-back
                // is skipped.
                slot(player).ifPresent(s -> s.set(pouch));
            }
        });
        FwipCompat.activated("trinkets", "Dart Pouch wearable in legs/belt");
    }

    private static Optional<TrinketSlotAccess> slot(Player player) {
        TrinketAttachment attachment = TrinketsApi.getAttachment(player);
        if (attachment == null) return Optional.empty();
        // Only the first slot holding a pouch is used, so with several pouches worn just one is
        // offered and written back.
        return attachment.findFirst(s -> !s.isEmpty() && s.getItem() instanceof DartPouchItem, false);
    }
}
