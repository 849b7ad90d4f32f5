// Stand-in for JEI's ICraftingGridHelper: only what this mod calls.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;

import net.minecraft.world.item.crafting.display.SlotDisplay;

/** Lays out a crafting grid: inputs in rows of 18-pixel slots, the output to the right of a 3x3 grid. */
public final class ICraftingGridHelper {
    private static final int SLOT = 18;

    public void createAndSetOutputs(IRecipeLayoutBuilder builder, SlotDisplay output) {
        builder.addOutputSlot(SLOT * 3 + 40, SLOT).setOutputSlotBackground().add(output);
    }

    /**
     * One input slot per display, row by row. A width of 0 means no grid shape: the displays are
     * laid out in rows of 2 when they fit a 2x2 grid, otherwise in rows of 3.
     */
    public void createAndSetIngredientsFromDisplays(IRecipeLayoutBuilder builder, List<SlotDisplay> displays,
            int width, int height) {
        int columns = width > 0 ? width : (displays.size() <= 4 ? 2 : 3);
        for (int i = 0; i < displays.size(); i++) {
            builder.addInputSlot((i % columns) * SLOT, (i / columns) * SLOT)
                    .setStandardSlotBackground().add(displays.get(i));
        }
    }
}
