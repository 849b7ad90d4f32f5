/*
 * Builds tooltip content for an entity that carries darts. stuck groups the entity's stuck darts
 * from ClientState into icon stacks with counts, total sums those counts for the header from
 * stuckHeader, and effects plus describe turn effect lines into coloured name, level and duration
 * text. Effect lines come from a server snapshot when one is given, and otherwise from the living
 * entity itself. All members are static and keep no state between calls.
 */
package com.milelor.fwip.client.compat;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.compat.tooltip.DartEffectsData;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.StuckDart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class DartTooltipsClient {

    private DartTooltipsClient() {}

    /** Groups by type and barbed flag; the icon's count is capped at 99. Only fwip-namespaced
     * types we have an item for produce entries. */
    public record StuckGroup(ItemStack icon, int count) {}

    /**
     * Each key is the type id plus a "#b" suffix when barbed, so barbed and plain darts of one
     * type form two groups. The LinkedHashMaps keep the order in which each key first appears. A
     * key with an empty icon is never stored, so each later dart of that type repeats the lookup
     * and is skipped again. Example: 3 plain and 120 barbed darts of one type give two groups with
     * counts 3 and 120, and the second icon holds 99.
     */
    public static List<StuckGroup> stuck(Entity entity) {
        List<StuckDart> darts = ClientState.stuck(entity);
        if (darts.isEmpty()) {
            return List.of();
        }
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, ItemStack> icons = new LinkedHashMap<>();
        for (StuckDart d : darts) {
            String key = d.dartType() + (d.barbed() ? "#b" : "");
            int[] c = counts.get(key);
            if (c == null) {
                ItemStack icon = icon(d.dartType(), d.barbed());
                if (icon.isEmpty()) continue;
                icons.put(key, icon);
                // The count is a one-element array so the loop can increment it in place, and the
                // first dart of a key ends at 1.
                counts.put(key, c = new int[1]);
            }
            c[0]++;
        }
        List<StuckGroup> out = new ArrayList<>(counts.size());
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            int n = e.getValue()[0];
            // Only the icon's stack size is clamped; the group keeps the true count n for totals.
            out.add(new StuckGroup(icons.get(e.getKey()).copyWithCount(Math.min(n, 99)), n));
        }
        return out;
    }

    /**
     * Returns EMPTY for a type outside the fwip namespace, a path DartTypes does not resolve, or a
     * type with no item; stuck treats EMPTY as skip.
     */
    private static ItemStack icon(Identifier type, boolean barbed) {
        if (!"fwip".equals(type.getNamespace())) return ItemStack.EMPTY;
        DartType t = DartTypes.byPath(type.getPath());
        if (t == null || !FwipItems.hasItem(t)) return ItemStack.EMPTY;
        ItemStack s = new ItemStack(FwipItems.dart(t));
        return barbed ? DartItem.barb(s) : s;
    }

    /** Server snapshot when present; otherwise read directly from the living entity. */
    public static List<DartEffectsData.Line> effects(Entity entity, @Nullable List<DartEffectsData.Line> server) {
        if (server != null) return server;
        if (entity instanceof LivingEntity living) return DartEffectsData.of(living);
        return List.of();
    }

    public static Component describe(DartEffectsData.Line line) {
        MobEffectInstance inst = line.asInstance();
        MutableComponent name = Component.translatable(line.effect().value().getDescriptionId());
        // Amplifier 0 shows no level, while amplifier 1 appends the "enchantment.level.2" key.
        if (line.amplifier() > 0) {
            name.append(" ").append(Component.translatable("enchantment.level." + (line.amplifier() + 1)));
        }
        // Duration uses the level's tick rate rather than a fixed 20 TPS.
        Minecraft mc = Minecraft.getInstance();
        // Falls back to 20 ticks per second while no level is loaded.
        float tickRate = mc.level != null ? mc.level.tickRateManager().tickrate() : 20f;
        Component time = MobEffectUtil.formatDuration(inst, 1f, tickRate);
        return Component.empty()
                .append(name.withStyle(s -> s.withColor(line.effect().value().getColor())))
                .append(Component.literal(" "))
                .append(time.copy().withStyle(ChatFormatting.GRAY));
    }

    public static Component stuckHeader(int total) {
        return Component.translatable("fwip.compat.tooltip.stuck", total).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Sums the uncapped counts, so groups of 3 and 120 give 123 even though one icon shows 99.
     */
    public static int total(List<StuckGroup> groups) {
        int n = 0;
        for (StuckGroup g : groups) n += g.count();
        return n;
    }
}
