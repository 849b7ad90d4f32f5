// Stand-in for JEI's IRecipeLayoutBuilder: only what this mod calls.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;

/** Collects the slots of one recipe's layout. */
public final class IRecipeLayoutBuilder {
    private final List<IRecipeSlotBuilder> slots = new ArrayList<>();
    private boolean shapeless;

    public IRecipeSlotBuilder addInputSlot(int x, int y) {
        IRecipeSlotBuilder slot = new IRecipeSlotBuilder(IRecipeSlotBuilder.Role.INPUT, x, y);
        slots.add(slot);
        return slot;
    }

    public IRecipeSlotBuilder addOutputSlot(int x, int y) {
        IRecipeSlotBuilder slot = new IRecipeSlotBuilder(IRecipeSlotBuilder.Role.OUTPUT, x, y);
        slots.add(slot);
        return slot;
    }

    /**
     * Only sets a flag that isShapeless reads back, while JEI draws a shapeless icon on the
     * recipe.
     */
    public void setShapeless() {
        shapeless = true;
    }

    public List<IRecipeSlotBuilder> getSlots() {
        return slots;
    }

    public boolean isShapeless() {
        return shapeless;
    }
}
