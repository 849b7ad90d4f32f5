// Stand-in for REI's DefaultInformationDisplay: only what this mod calls.
package me.shedaniel.rei.plugin.common.displays;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.display.DisplaySerializer;
import me.shedaniel.rei.api.common.entry.EntryIngredient;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** An information page: the entries it is about, a title and its text lines. */
public final class DefaultInformationDisplay implements Display {
    /**
     * This stub names the category rei:information; REI's built-in information category has a
     * different identifier.
     */
    private static final CategoryIdentifier<DefaultInformationDisplay> INFO = CategoryIdentifier.of("rei", "information");

    private final EntryIngredient entries;
    private final Component name;
    private final List<Component> texts = new ArrayList<>();

    private DefaultInformationDisplay(EntryIngredient entries, Component name) {
        this.entries = entries;
        this.name = name;
    }

    public static DefaultInformationDisplay createFromEntries(EntryIngredient entries, Component name) {
        return new DefaultInformationDisplay(entries, name);
    }

    public DefaultInformationDisplay lines(List<Component> lines) {
        texts.addAll(lines);
        return this;
    }

    public EntryIngredient getEntryStacks() {
        return entries;
    }

    public Component getName() {
        return name;
    }

    public List<Component> getTexts() {
        return texts;
    }

    @Override
    public List<EntryIngredient> getInputEntries() {
        return List.of(entries);
    }

    @Override
    public List<EntryIngredient> getOutputEntries() {
        return List.of(entries);
    }

    @Override
    public CategoryIdentifier<?> getCategoryIdentifier() {
        return INFO;
    }

    @Override
    public @Nullable DisplaySerializer<? extends Display> getSerializer() {
        return null;
    }
}
