// Stand-in for REI's DisplayRegistry: only what this mod calls.
package me.shedaniel.rei.api.client.registry.display;

import dev.architectury.event.EventResult;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.common.display.Display;

/** Keeps the registered displays and the predicates that decide whether a display is shown. */
public final class DisplayRegistry {
    /** Decides whether a display of a category is shown; pass leaves it to the next predicate. */
    @FunctionalInterface
    public interface VisibilityPredicate {
        EventResult handleDisplay(DisplayCategory<?> category, Display display);
    }

    private final List<Display> displays = new ArrayList<>();
    private final List<VisibilityPredicate> predicates = new ArrayList<>();

    public void add(Display display) {
        displays.add(display);
    }

    public void registerVisibilityPredicate(VisibilityPredicate predicate) {
        predicates.add(predicate);
    }

    public List<Display> getDisplays() {
        return displays;
    }

    /** The first predicate that interrupts decides; shown when none does. */
    public boolean isDisplayVisible(DisplayCategory<?> category, Display display) {
        for (VisibilityPredicate predicate : predicates) {
            EventResult result = predicate.handleDisplay(category, display);
            if (result.interruptsFurtherEvaluation()) return !Boolean.FALSE.equals(result.value());
        }
        return true;
    }
}
