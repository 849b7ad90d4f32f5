// Stand-in for JEI's ISubtypeRegistration: only what this mod calls.
package mezz.jei.api.registration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Keeps how each item is split into subtypes: by data component types or by an interpreter. */
public final class ISubtypeRegistration {
    /** Where a subtype id is asked for. */
    public enum UidContext { INGREDIENT, RECIPE }

    /** Gives the data that tells subtypes of an item apart (null = no subtype). */
    @FunctionalInterface
    public interface SubtypeInterpreter {
        Object apply(ItemStack stack, UidContext context);
    }

    private final Map<Item, List<DataComponentType<?>>> componentTypes = new HashMap<>();
    private final Map<Item, SubtypeInterpreter> interpreters = new HashMap<>();

    public void registerFromDataComponentTypes(Item item, DataComponentType<?>... types) {
        componentTypes.put(item, List.of(types));
    }

    public void registerSubtypeInterpreter(Item item, SubtypeInterpreter interpreter) {
        interpreters.put(item, interpreter);
    }

    public Map<Item, List<DataComponentType<?>>> getComponentTypes() {
        return componentTypes;
    }

    public Map<Item, SubtypeInterpreter> getInterpreters() {
        return interpreters;
    }
}
