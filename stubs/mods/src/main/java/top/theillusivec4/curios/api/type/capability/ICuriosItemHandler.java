// Stand-in for Curios's ICuriosItemHandler: only what this mod calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;

/** A player's curio slots: per slot type (in the order given), a fixed list of stacks. */
public final class ICuriosItemHandler {
    private final Map<String, List<ItemStack>> curios = new LinkedHashMap<>();

    public ICuriosItemHandler(Map<String, List<ItemStack>> slots) {
        slots.forEach((id, stacks) -> curios.put(id, new ArrayList<>(stacks)));
    }

    public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
        for (Map.Entry<String, List<ItemStack>> e : curios.entrySet()) {
            List<ItemStack> stacks = e.getValue();
            for (int i = 0; i < stacks.size(); i++) {
                if (filter.test(stacks.get(i))) return Optional.of(new SlotResult(new SlotContext(e.getKey(), i), stacks.get(i)));
            }
        }
        return Optional.empty();
    }

    /** Puts a stack in a slot; a slot type or index that does not exist is left alone. */
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        List<ItemStack> stacks = curios.get(identifier);
        if (stacks != null && index >= 0 && index < stacks.size()) stacks.set(index, stack);
    }

    public Map<String, List<ItemStack>> getCurios() {
        return curios;
    }
}
