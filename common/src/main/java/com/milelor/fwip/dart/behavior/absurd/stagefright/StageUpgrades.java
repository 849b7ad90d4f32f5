package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.data.DartState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The stage's upgrades: speed, sunglasses, armor, cape, size and flaming feet. Speed, armor and
 * size are attribute MODIFIERS (size through the vanilla {@code SCALE} attribute); the others
 * carry no attribute.
 *
 * <p>The set lives as a state entry on the entity and is mirrored as one visual bitmask.
 */
public final class StageUpgrades {
    /** The namespaced state identifier. */
    public static final String STATE_ID = "fwip:stage_upgrades";
    /** One visual id carries the whole bitmask. */
    public static final String VISUAL = "fwip:stage_upgrades";

    private StageUpgrades() { }

    public enum Upgrade {
        SPEED(1), SUNGLASSES(1 << 1), ARMOR(1 << 2), CAPE(1 << 3), SIZE(1 << 4), FLAMING_FEET(1 << 5);

        public final int bit;
        Upgrade(int bit) { this.bit = bit; }

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }

        public static @org.jspecify.annotations.Nullable Upgrade byName(String s) {
            for (Upgrade u : values()) if (u.key().equals(s)) return u;
            return null;
        }
    }

    static final Identifier SPEED_ID = Fwip.id("stage_upgrade_speed");
    static final Identifier ARMOR_ID = Fwip.id("stage_upgrade_armor");
    static final Identifier SIZE_ID = Fwip.id("stage_upgrade_size");

    /** The state entry: the held upgrades as one bitmask, saved as a list of names. */
    public static final class State implements DartState {
        int mask;

        State(int mask) { this.mask = mask; }

        /** The saved-list constructor; unknown names are dropped rather than failing the load. */
        State(List<String> names) {
            for (String n : names) {
                Upgrade u = Upgrade.byName(n);
                if (u != null) this.mask |= u.bit;
            }
        }

        /** The save side: held upgrades only. */
        List<String> names() {
            List<String> out = new ArrayList<>();
            for (Upgrade u : Upgrade.values()) if ((mask & u.bit) != 0) out.add(u.key());
            return out;
        }
        @Override public String stateId() { return STATE_ID; }
    }

    /** Registers the state codec and a join hook that re-syncs the visual mask. */
    static void init() {
        var mapCodec = com.mojang.serialization.codecs.RecordCodecBuilder.<State>mapCodec(i ->
                i.group(com.mojang.serialization.Codec.STRING.listOf().fieldOf("upgrades")
                        .forGetter(State::names)).apply(i, State::new));
        com.milelor.fwip.data.DartStates.register(STATE_ID, mapCodec);

        FwipServerHooks.onEntityJoin((entity, level, fromDisk) -> {
            if (entity instanceof LivingEntity e && level instanceof ServerLevel) {
                int m = mask(e);
                if (m != 0) DartDataManager.setVisual(e, VISUAL, m);
            }
            return true;
        });
    }

    public static int mask(LivingEntity e) {
        State s = DartDataManager.state(e, STATE_ID, State.class);
        return s == null ? 0 : s.mask;
    }

    public static boolean has(LivingEntity e, Upgrade u) {
        return (mask(e) & u.bit) != 0;
    }

    public static int count(LivingEntity e) { return Integer.bitCount(mask(e)); }

    /** Grants one random upgrade the target does not already hold, unless it already holds {@code max}. */
    public static @org.jspecify.annotations.Nullable Upgrade giveRandom(LivingEntity e, int max) {
        if (count(e) >= max) return null;
        java.util.List<Upgrade> free = new java.util.ArrayList<>();
        for (Upgrade u : Upgrade.values()) if (!has(e, u)) free.add(u);
        if (free.isEmpty()) return null;
        net.minecraft.util.RandomSource r = com.milelor.fwip.util.FwipRandom.get(e.level());
        Upgrade u = free.get(r.nextInt(free.size()));
        give(e, u);
        return u;
    }

    public static void give(LivingEntity e, Upgrade u) {
        StageFrightDart d = StageFrightDart.get();
        switch (u) {
            case SPEED -> modifier(e, Attributes.MOVEMENT_SPEED, SPEED_ID,
                    d == null ? 0.2 : d.speedBonus.d(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            case ARMOR -> modifier(e, Attributes.ARMOR, ARMOR_ID,
                    d == null ? 2 : d.armorBonus.d(), AttributeModifier.Operation.ADD_VALUE);
            case SIZE -> modifier(e, Attributes.SCALE, SIZE_ID,
                    d == null ? 0.1 : d.sizeBonus.d(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            default -> { }
        }
        // The state is the authority; the visual mirrors its mask.
        State s = DartDataManager.state(e, STATE_ID, State.class);
        if (s == null) { s = new State(0); DartDataManager.putState(e, s); }
        s.mask |= u.bit;
        DartDataManager.setVisual(e, VISUAL, s.mask);
    }

    public static void clear(LivingEntity e) {
        remove(e, Attributes.MOVEMENT_SPEED, SPEED_ID);
        remove(e, Attributes.ARMOR, ARMOR_ID);
        remove(e, Attributes.SCALE, SIZE_ID);
        DartDataManager.removeState(e, STATE_ID);
        DartDataManager.clearVisual(e, VISUAL);
    }

    private static void modifier(LivingEntity e, net.minecraft.core.Holder<Attribute> attr, Identifier id, double amount,
                                 AttributeModifier.Operation op) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst != null && !inst.hasModifier(id)) inst.addPermanentModifier(new AttributeModifier(id, amount, op));
    }

    private static void remove(LivingEntity e, net.minecraft.core.Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }
}
