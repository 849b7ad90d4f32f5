package com.milelor.fwip.compat.rei;

import com.milelor.fwip.compat.viewer.ViewerData;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.display.DisplaySerializer;
import me.shedaniel.rei.api.common.display.basic.BasicDisplay;
import me.shedaniel.rei.api.common.util.EntryIngredients;

import org.jspecify.annotations.Nullable;

/**
 * One barbing kit use as an REI display: inputs are the kit and the darts, the output is the
 * barbed dart.
 */
final class ReiBarbingDisplay extends BasicDisplay {
    /**
     * Kept so the visibility predicate can check the use's dart type.
     */
    final ViewerData.BarbingUse use;

    ReiBarbingDisplay(ViewerData.BarbingUse use) {
        // Inputs go kit first, then darts. ReiBarbingCategory reads them by index 0 and 1.
        super(List.of(EntryIngredients.of(use.kit()), EntryIngredients.of(use.darts())),
                List.of(EntryIngredients.of(use.barbed())),
                Optional.of(use.type().id().withPrefix("barbing/")));
        this.use = use;
    }

    @Override
    public CategoryIdentifier<?> getCategoryIdentifier() {
        return FwipReiClientPlugin.BARBING;
    }

    @Override
    public @Nullable DisplaySerializer<? extends Display> getSerializer() {
        return null; // generated, non-serializable
    }
}
