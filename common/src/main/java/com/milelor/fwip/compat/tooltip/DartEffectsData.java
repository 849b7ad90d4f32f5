package com.milelor.fwip.compat.tooltip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Reads the {@code fwip:} status effects currently on a creature and (de)serialises them to a
 * tooltip/HUD data tag.
 */
public final class DartEffectsData {
    /** NBT key shared by the server provider and the read-back path. */
    public static final String KEY = "fwip_effects";
    /** Hard cap on lines surfaced in any one tooltip. */
    public static final int MAX = 32;

    private DartEffectsData() {
    }

    /** One {@code fwip:} effect; an infinite one becomes duration -1 when turned back into an instance. */
    public record Line(Holder<MobEffect> effect, int duration, int amplifier, boolean infinite) {
        public MobEffectInstance asInstance() {
            return new MobEffectInstance(effect, infinite ? -1 : duration, amplifier);
        }
    }

    // ---- live filtering ------------------------------------------------------------------

    /** {@code true} when {@code effect} is a {@code fwip:} status effect. Namespace-based. */
    public static boolean isFwip(Holder<MobEffect> effect) {
        // A holder with no registry key (a direct, unregistered effect) has no namespace and
        // counts as not fwip.
        return effect.unwrapKey()
                .map(k -> "fwip".equals(k.identifier().getNamespace()))
                .orElse(false);
    }

    /** Every current {@code fwip:} effect on a living entity, capped. */
    public static List<Line> of(LivingEntity entity) {
        return of(entity.getActiveEffects());
    }

    /** Same, from an explicit active-effect collection. */
    public static List<Line> of(Collection<MobEffectInstance> effects) {
        List<Line> out = new ArrayList<>();
        for (MobEffectInstance e : effects) {
            if (!isFwip(e.getEffect())) continue;
            out.add(new Line(e.getEffect(), e.getDuration(), e.getAmplifier(), e.isInfiniteDuration()));
            // The cap is checked after each add, so at most MAX lines are kept; later effects in
            // the collection's order are dropped.
            if (out.size() >= MAX) break;
        }
        return out;
    }

    // ---- NBT (de)serialisation ------------------------------------------------------------

    /** Writes the effect list into a data tag for a tooltip provider to carry to the client. */
    public static void write(CompoundTag into, List<Line> lines) {
        ListTag list = new ListTag();
        for (Line l : lines) {
            Optional<Identifier> id = l.effect().unwrapKey().map(k -> k.identifier());
            // An effect with no registry key has no id to store, so it is left out of the tag.
            if (id.isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.putString("id", id.get().toString());
            t.putInt("d", l.duration());
            t.putInt("a", l.amplifier());
            // The infinite flag is only written when true; read() treats a missing flag as false.
            if (l.infinite()) t.putBoolean("i", true);
            list.add(t);
        }
        // KEY is always written, even for an empty list, so read() on this tag gives an empty list
        // rather than null.
        into.put(KEY, list);
    }

    /**
     * Reads back the effect list, or {@code null} if the tag carries none. Skips ids that are not
     * {@code fwip:} or that don't resolve in the effect registry.
     */
    public static @Nullable List<Line> read(CompoundTag from) {
        if (!from.contains(KEY)) return null;
        List<Line> out = new ArrayList<>();
        ListTag list = from.getListOrEmpty(KEY);
        // The MAX cap applies again on read, however many entries the tag carries.
        for (int i = 0; i < list.size() && out.size() < MAX; i++) {
            Tag raw = list.get(i);
            // Entries that are not compounds are skipped rather than failing the whole read.
            if (!(raw instanceof CompoundTag t)) continue;
            Identifier id = Identifier.tryParse(t.getStringOr("id", ""));
            if (id == null || !"fwip".equals(id.getNamespace())) continue;
            var effect = BuiltInRegistries.MOB_EFFECT.get(id);
            if (effect.isEmpty()) continue;
            // A missing or negative duration or amplifier reads as 0, so a tag can never yield
            // negative values.
            out.add(new Line(effect.get(), Math.max(0, t.getIntOr("d", 0)), Math.max(0, t.getIntOr("a", 0)), t.getBooleanOr("i", false)));
        }
        return out;
    }
}
