package com.milelor.fwip.compat.rei;

import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.compat.viewer.ViewerData;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.registry.FwipItems;

import dev.architectury.event.EventResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.util.EntryIngredients;
import me.shedaniel.rei.api.common.util.EntryStacks;
import me.shedaniel.rei.plugin.common.displays.DefaultInformationDisplay;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Everything REI: the custom Barbing Kit category + info pages, and the entry filter that hides
 * {@link ViewerData#hiddenStacks()}. Applying a server config marks the filter dirty so REI
 * re-evaluates it, and a visibility predicate hides displays whose entries are all hidden.
 */
public class FwipReiClientPlugin implements REIClientPlugin {

    static final CategoryIdentifier<ReiBarbingDisplay> BARBING = CategoryIdentifier.of("fwip", "barbing");

    /**
     * Replaced on every filtering registration, so the config listener always marks the most
     * recent rule.
     */
    private static BasicFilteringRule.@Nullable MarkDirty filterDirty;
    /**
     * Keeps the config listener to a single registration when registerBasicEntryFiltering runs
     * more than once.
     */
    private static boolean listening;

    @Override
    public void registerCategories(CategoryRegistry registry) {
        registry.add(new ReiBarbingCategory());
        registry.addWorkstations(BARBING, EntryStacks.of(FwipItems.BARBING_KIT.get()));
    }

    @Override
    public void registerDisplays(DisplayRegistry registry) {
        // The kit category: one display per barbing use.
        for (ViewerData.BarbingUse use : ViewerData.barbingUses()) {
            registry.add(new ReiBarbingDisplay(use));
        }

        // One info page per dart type, covering the plain and barbed dart.
        for (DartType type : ViewerData.types()) {
            // Plain and barbed stacks share one ingredient, so a single page covers both.
            EntryIngredient stacks = EntryIngredients.ofItemStacks(List.of(
                    ViewerData.dart(type), ViewerData.barbed(type)));
            registry.add(DefaultInformationDisplay.createFromEntries(stacks, ViewerData.infoTitle(type))
                    .lines(ViewerData.infoLines(type)));
        }

        // Hide barbing displays for types not visible, and info pages whose every entry is hidden.
        registry.registerVisibilityPredicate((category, display) -> {
            if (display instanceof ReiBarbingDisplay b) {
                // interruptFalse hides the display. pass leaves the decision to other predicates.
                return ViewerData.barbingVisible(b.use.type()) ? EventResult.pass() : EventResult.interruptFalse();
            }
            // allHidden is false for an empty ingredient, so an info page with no entries stays
            // visible.
            if (display instanceof DefaultInformationDisplay info && allHidden(info.getEntryStacks())) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });

        FwipCompat.activated("rei", "barbing kit category + " + ViewerData.types().size() + " dart info pages");
    }

    @Override
    public void registerEntries(EntryRegistry registry) {
        // Add every viewer stack REI doesn't already list.
        List<EntryStack<?>> missing = new ArrayList<>();
        for (ItemStack s : ViewerData.allStacks()) {
            EntryStack<ItemStack> e = EntryStacks.of(s);
            // The alreadyContain check keeps stacks that REI already lists from being added a
            // second time.
            if (!registry.alreadyContain(e)) missing.add(e);
        }
        if (!missing.isEmpty()) registry.addEntries(missing);
    }

    @Override
    public void registerBasicEntryFiltering(BasicFilteringRule<?> rule) {
        filterDirty = rule.hide(FwipReiClientPlugin::hiddenEntries);
        if (!listening) {
            listening = true;
            // Mark the filter dirty on the client thread whenever a server config is applied.
            FwipCompat.onServerConfigApplied(() -> Minecraft.getInstance().execute(() -> {
                BasicFilteringRule.MarkDirty d = filterDirty;
                // The handle is null until filtering has been registered at least once.
                if (d != null) d.markDirty();
            }));
        }
    }

    /** The entries to hide. REI re-evaluates when marked dirty. */
    private static Collection<EntryStack<?>> hiddenEntries() {
        List<EntryStack<?>> out = new ArrayList<>();
        for (ItemStack s : ViewerData.hiddenStacks()) out.add(EntryStacks.of(s));
        return out;
    }

    /** True if the ingredient is non-empty and every entry is a dart item that isn't visible. */
    private static boolean allHidden(EntryIngredient stacks) {
        if (stacks.isEmpty()) return false;
        for (EntryStack<?> e : stacks) {
            // Any entry that is not an item, or not a dart, keeps the page visible.
            if (!(e.getValue() instanceof ItemStack s) || !(s.getItem() instanceof DartItem) || ViewerData.visible(s)) {
                return false;
            }
        }
        return true;
    }
}
