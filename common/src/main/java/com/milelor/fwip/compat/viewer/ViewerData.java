package com.milelor.fwip.compat.viewer;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.behavior.absurd.items.AbsurdItems;
import com.milelor.fwip.dart.behavior.absurd.items.CapturedSoundItem;
import com.milelor.fwip.dart.behavior.absurd.souls.AbsurdSouls;
import com.milelor.fwip.dart.behavior.absurd.souls.StolenActionDartItem;
import com.milelor.fwip.item.DartAmmoItem;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.recipe.DartShapedRecipe;
import com.milelor.fwip.recipe.DartShapelessRecipe;
import com.milelor.fwip.registry.FwipItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Recipe;

import org.jspecify.annotations.Nullable;

/**
 * Fwip's recipe/info data for the recipe viewers — a mod-agnostic helper: no method touches a
 * viewer API; content is built from the dart catalogue and the gameplay gates
 * ({@link DartBehaviors#isEnabled}, {@link CoreValues.General#ENABLE_BARBED}), so every viewer
 * renders the same, config-respecting content.
 */
public final class ViewerData {
    private ViewerData() {
    }

    // ---- dart catalogue --------------------------------------------------------------------

    /** One use of a barbing kit: the kit, the regular darts it takes and the barbed darts it yields. */
    public record BarbingUse(DartType type, ItemStack kit, ItemStack darts, ItemStack barbed) {
    }

    /** Registered dart types that have an implemented behaviour. */
    public static List<DartType> types() {
        List<DartType> out = new ArrayList<>();
        for (DartType t : FwipItems.darts().keySet()) {
            if (DartBehaviors.has(t)) out.add(t);
        }
        return out;
    }

    /** A fresh regular dart of a type. */
    public static ItemStack dart(DartType type) {
        return new ItemStack(FwipItems.dart(type));
    }

    /** A fresh barbed dart of a type. */
    public static ItemStack barbed(DartType type) {
        return DartItem.barb(dart(type));
    }

    /** Every regular dart and barbed twin of the types with a behaviour. */
    public static List<ItemStack> allStacks() {
        List<ItemStack> out = new ArrayList<>();
        for (DartType t : types()) {
            out.add(dart(t));
            out.add(barbed(t));
        }
        return out;
    }

    /** One template item per absurd variant family (the variant darts share these items). */
    public static List<Item> variantItems() {
        return List.of(
                AbsurdItems.POCKET_CRITTER.get(),
                AbsurdItems.CAPTURED_SOUND.get(),
                AbsurdSouls.STOLEN_ACTION_DART.get()
        );
    }

    /** Stable key for a specific absurd variant dart — {@code null} for a plain one. */
    public static @Nullable Object variantKey(ItemStack stack) {
        // Checks run in a fixed order: a critter species wins over a captured sound, which wins
        // over a stolen action. The returned keys differ in type.
        Identifier critter = stack.get(AbsurdItems.CRITTER_SPECIES.get());
        if (critter != null) return critter;
        CapturedSoundItem.Captured sound = CapturedSoundItem.captured(stack);
        if (sound != null) return sound.sound();
        StolenActionDartItem.Stolen stolen = stack.get(AbsurdSouls.STOLEN_ACTION.get());
        return stolen != null ? stolen.kind() : null;
    }

    // ---- gating ----------------------------------------------------------------------------

    /** Every registered regular dart item (enabled or not). */
    public static List<Item> dartItems() {
        List<Item> out = new ArrayList<>();
        for (DartType t : FwipItems.darts().keySet()) out.add(FwipItems.dart(t));
        return out;
    }

    /** Is a dart of this type (and regular/barbed form) visible to viewers under the current config? */
    public static boolean visible(DartType type, boolean barbed) {
        if (!DartBehaviors.isEnabled(type)) return false;
        // The regular form depends only on the type being enabled. The barbed form also needs the
        // global barbed toggle.
        return !barbed || CoreValues.General.ENABLE_BARBED.on();
    }

    /** Visibility of a stack by what it represents (dart type and form, or the ammo's dart type). */
    public static boolean visible(ItemStack stack) {
        if (stack.getItem() instanceof DartItem d) return visible(d.type(), DartItem.isBarbed(stack));
        // Ammo is gated only by its dart type, never by the barbed toggle.
        if (stack.getItem() instanceof DartAmmoItem ammo) return DartBehaviors.isEnabled(ammo.dartType(stack));
        return true; // non-dart items aren't gated by this helper
    }

    /** Every dart stack hidden by the current config (disabled type or barbed-off) — a viewer hides these. */
    public static List<ItemStack> hiddenStacks() {
        List<ItemStack> out = new ArrayList<>();
        // All registered types are walked, not only those with a behaviour, so a disabled type is
        // hidden even if it has no behaviour.
        for (DartType t : FwipItems.darts().keySet()) {
            if (!visible(t, false)) out.add(dart(t));
            if (!visible(t, true)) out.add(barbed(t));
        }
        return out;
    }

    /** Every dart stack currently visible. */
    public static List<ItemStack> visibleStacks() {
        List<ItemStack> out = new ArrayList<>();
        // Only types with a behaviour are listed, so an enabled type without one is in neither
        // this list nor hiddenStacks.
        for (DartType t : types()) {
            if (visible(t, false)) out.add(dart(t));
            if (visible(t, true)) out.add(barbed(t));
        }
        return out;
    }

    /** {@code true} unless the recipe produces a disabled dart or barbed form. */
    public static boolean recipeVisible(Recipe<?> recipe) {
        ItemStackTemplate result;
        if (recipe instanceof DartShapedRecipe r) {
            result = r.result();
        } else if (recipe instanceof DartShapelessRecipe r) {
            result = r.result();
        } else {
            return true;
        }
        // A stack is built from the result template only to read its dart type and form.
        return visible(result.create());
    }

    // ---- virtual recipe payloads (not real recipes — rendered straight from config) ---------

    /** One regular→barbed use of a barbing kit per type, sized to the kit batch (at most 64). */
    public static List<BarbingUse> barbingUses() {
        List<BarbingUse> out = new ArrayList<>();
        // A batch of zero or less becomes 1. With the 64 cap below, a batch of 100 shows 64 darts,
        // and a batch of 0 shows 1.
        int batch = Math.max(1, CoreValues.Barbed.KIT_BATCH.i());
        for (DartType t : types()) {
            ItemStack kit = new ItemStack(FwipItems.BARBING_KIT.get());
            ItemStack darts = dart(t).copyWithCount(Math.min(batch, 64));
            // The barbed output count mirrors the capped input count, so the use shows a
            // one-for-one conversion.
            ItemStack barbed = barbed(t).copyWithCount(darts.getCount());
            out.add(new BarbingUse(t, kit, darts, barbed));
        }
        return out;
    }

    /** {@code true} when barbing a type's regular darts is possible under the current config. */
    public static boolean barbingVisible(DartType type) {
        // Barbing shows only when both the regular input and the barbed output are visible.
        return visible(type, false) && visible(type, true);
    }

    /** The five localised dart "cheat sheet" lines (description, on-mob, on-block, pull, players). */
    public static List<Component> infoLines(DartType type) {
        final String base = "fwip.dart." + type.path();
        List<Component> out = new ArrayList<>(8);
        // The description comes from an item.fwip key, not from the fwip.dart base used by the
        // other lines.
        out.add(Component.translatable("item.fwip." + type.path() + ".desc").withStyle(ChatFormatting.GRAY));
        out.add(section("fwip.compat.info.on_mob", base + ".on_mob"));
        out.add(section("fwip.compat.info.on_block", base + ".on_block"));
        out.add(section("fwip.compat.info.pull", base + ".pull"));
        out.add(section("fwip.compat.info.players", base + ".players"));
        return out;
    }

    /** The header title shown above a dart's {@link #infoLines}. */
    public static Component infoTitle(DartType type) {
        return Component.translatable(type.translationKey());
    }

    private static Component section(String labelKey, String textKey) {
        // The empty root carries no style, so the bold green stays on the label and the text after
        // the space keeps its own style.
        return Component.empty()
                .append(Component.translatable(labelKey).withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD))
                .append(Component.literal(" "))
                .append(Component.translatable(textKey));
    }
}
