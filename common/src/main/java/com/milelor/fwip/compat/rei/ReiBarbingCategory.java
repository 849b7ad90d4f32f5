/*
 * Builds the REI page for the barbing category, which the client plugin registers with the kit as
 * its workstation. Each page draws one row with the kit slot, a plus sign, the dart slot, an arrow
 * and the result slot, then a centered hint line below. Slots are filled from the display by
 * index, so they depend on the order in which the display lists its entries.
 */
package com.milelor.fwip.compat.rei;

import com.milelor.fwip.registry.FwipItems;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.Renderer;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.client.gui.widgets.Widgets;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.minecraft.network.chat.Component;

/** The Barbing Kit category page: kit + dart → barbed dart. */
final class ReiBarbingCategory implements DisplayCategory<ReiBarbingDisplay> {
    @Override
    public CategoryIdentifier<? extends ReiBarbingDisplay> getCategoryIdentifier() {
        return FwipReiClientPlugin.BARBING;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("fwip.compat.category.barbing");
    }

    @Override
    public Renderer getIcon() {
        return EntryStacks.of(FwipItems.BARBING_KIT.get());
    }

    @Override
    public int getDisplayHeight() {
        // Fits the slot row at 8 pixels and the hint label at 34 pixels below the top of the
        // bounds.
        return 58;
    }

    @Override
    public List<Widget> setupDisplay(ReiBarbingDisplay display, Rectangle bounds) {
        List<Widget> w = new ArrayList<>();
        w.add(Widgets.createRecipeBase(bounds));
        // Anchors the row 58 pixels left of center, so the pieces sit at offsets 0, 27, 38, 62 and
        // 98 from it.
        int x = bounds.getCenterX() - 58;
        int y = bounds.y + 8;
        // Input 0 is the kit and input 1 the darts, matching the order the display passes to its
        // constructor.
        w.add(Widgets.createSlot(new Point(x, y)).entries(display.getInputEntries().get(0)).markInput());
        w.add(Widgets.createLabel(new Point(x + 27, y + 4), Component.literal("+")).noShadow()
                .color(0xFF404040, 0xFFBBBBBB));
        w.add(Widgets.createSlot(new Point(x + 38, y)).entries(display.getInputEntries().get(1)).markInput());
        w.add(Widgets.createArrow(new Point(x + 62, y)));
        w.add(Widgets.createResultSlotBackground(new Point(x + 98, y)));
        // The result background is added as its own widget, so this slot turns off its own
        // background.
        w.add(Widgets.createSlot(new Point(x + 98, y)).entries(display.getOutputEntries().get(0))
                .disableBackground().markOutput());
        w.add(Widgets.createLabel(new Point(bounds.getCenterX(), y + 26),
                        Component.translatable("fwip.compat.barbing.hint")).noShadow()
                .color(0xFF404040, 0xFFBBBBBB).centered());
        return w;
    }
}
