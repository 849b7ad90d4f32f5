// Stand-in for JEI's IIngredientManager: only what this mod calls.
package mezz.jei.api.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

/** The ingredients listed, per ingredient type. Item stacks match by item and components. */
public final class IIngredientManager {
    private final Map<IIngredientType<?>, List<Object>> ingredients = new LinkedHashMap<>();

    public <V> void addIngredientsAtRuntime(IIngredientType<V> type, Collection<V> added) {
        List<Object> list = ingredients.computeIfAbsent(type, t -> new ArrayList<>());
        for (V value : added) {
            if (indexOf(list, value) < 0) list.add(value);
        }
    }

    public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> removed) {
        List<Object> list = ingredients.get(type);
        if (list == null) return;
        for (V value : removed) {
            int i = indexOf(list, value);
            if (i >= 0) list.remove(i);
        }
    }

    @SuppressWarnings("unchecked")
    public <V> List<V> getAllIngredients(IIngredientType<V> type) {
        return (List<V>) ingredients.getOrDefault(type, List.of());
    }

    private static int indexOf(List<Object> list, Object value) {
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            // ItemStack.matches also compares counts, and subtype registrations play no part here,
            // while JEI itself tells item stacks apart by ingredient uid, which ignores the count.
            if (o instanceof ItemStack a && value instanceof ItemStack b ? ItemStack.matches(a, b) : o.equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
