/*
 * Shows each ViewerData.BarbingUse as a JEI recipe: a kit slot plus a dart slot, an arrow, and an
 * output slot for the barbed darts, with a grey hint line below them. The category's icon is the
 * barbing-kit stack. FwipJeiPlugin uses TYPE to register these recipes and the catalyst and to
 * hide disabled entries.
 */
package com.milelor.fwip.compat.jei;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.compat.viewer.ViewerData;
import com.milelor.fwip.registry.FwipItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** JEI category showing the barbing kit turning darts into barbed darts. */
final class JeiBarbingCategory extends AbstractRecipeCategory<ViewerData.BarbingUse> {

    /**
     * The recipe type is keyed by Fwip.id("barbing") and carries BarbingUse objects.
     */
    static final IRecipeType<ViewerData.BarbingUse> TYPE =
            IRecipeType.create(Fwip.id("barbing"), ViewerData.BarbingUse.class);

    /** Size of the category's draw area. */
    static final int WIDTH = 120;
    /**
     * The hint text starts at y 26 and is 16 tall, so it ends at 42, inside the 44-pixel height.
     */
    static final int HEIGHT = 44;

    JeiBarbingCategory(IGuiHelper gui) {
        // The title comes from a translation key, and the icon is drawn from a barbing-kit stack.
        super(TYPE,
                Component.translatable("fwip.compat.category.barbing"),
                gui.createDrawableItemStack(new ItemStack(FwipItems.BARBING_KIT.get())),
                WIDTH, HEIGHT);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ViewerData.BarbingUse use, IFocusGroup focuses) {
        // Kit and darts in, barbed darts out, on one row.
        builder.addInputSlot(1, 5).setStandardSlotBackground().add(use.kit());
        // x 37 leaves room between the kit slot at x 1 and the dart slot for the plus sign at x
        // 20.
        builder.addInputSlot(37, 5).setStandardSlotBackground().add(use.darts());
        // x 99 places the output after the arrow at x 62.
        builder.addOutputSlot(99, 5).setOutputSlotBackground().add(use.barbed());
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, ViewerData.BarbingUse use, IFocusGroup focuses) {
        builder.addRecipePlusSignWidget().setPosition(20, 7);
        builder.addRecipeArrowWidget().setPosition(62, 5);
        // The text box spans the full 120-pixel WIDTH; 0xFF808080 is a fully opaque grey in ARGB.
        builder.addText(List.of(Component.translatable("fwip.compat.barbing.hint")), WIDTH, 16)
                .setPosition(0, 26)
                .setColor(0xFF808080);
    }
}
