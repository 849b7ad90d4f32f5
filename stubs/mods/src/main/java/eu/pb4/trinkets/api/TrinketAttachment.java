// Stand-in for Trinkets's TrinketAttachment: only what this mod calls.
package eu.pb4.trinkets.api;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/** An entity's trinket slots. */
public final class TrinketAttachment {
    private final List<TrinketSlotAccess> slots;

    public TrinketAttachment(List<TrinketSlotAccess> slots) {
        this.slots = List.copyOf(slots);
    }

    /** The first slot, in order, whose stack matches; hidden slots only when asked for. */
    public Optional<TrinketSlotAccess> findFirst(Predicate<ItemStack> predicate, boolean includeHidden) {
        for (TrinketSlotAccess slot : slots) {
            if ((includeHidden || !slot.hidden()) && predicate.test(slot.get())) return Optional.of(slot);
        }
        return Optional.empty();
    }

    public List<TrinketSlotAccess> slots() {
        return slots;
    }
}
