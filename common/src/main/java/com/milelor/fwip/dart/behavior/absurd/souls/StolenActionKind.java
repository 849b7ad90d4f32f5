/*
 * Lists the actions AnimationTheftDart can hand out, each with a path and a timed flag. The
 * identifier, the translation key and the codecs are all derived from that path or from the
 * constant's position. CODEC converts through identifiers for saving, and byOrdinal turns a
 * network number back into a constant.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.milelor.fwip.Fwip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Every action {@link AnimationTheftDart} can hand out. Timed entries last for a duration;
 * the others are used once.
 */
public enum StolenActionKind {
    CREEPER_EXPLOSION("creeper_explosion", false),
    SPIDER_CLIMBING("spider_climbing", true),
    SQUID_SWIMMING("squid_swimming", true),
    HORSE_GALLOP("horse_gallop", true),
    ENDERMAN_TELEPORT("enderman_teleport", false),
    GHAST_FIREBALL("ghast_fireball", false),
    GOAT_RAM("goat_ram", false),
    FROG_TONGUE("frog_tongue", false),
    BLAZE_FIRE("blaze_fire", false),
    BAT_FLIGHT("bat_flight", true);

    /**
     * Decoding an identifier that no constant matches yields an error result rather than null;
     * encoding writes id().
     */
    public static final Codec<StolenActionKind> CODEC = Identifier.CODEC.comapFlatMap(id -> {
        StolenActionKind k = byId(id);
        return k != null ? DataResult.success(k) : DataResult.error(() -> "unknown stolen action kind " + id);
    }, StolenActionKind::id);

    private final String path;
    private final boolean timed;

    StolenActionKind(String path, boolean timed) {this.path = path; this.timed = timed;}

    public String path() {return path;}

    public Identifier id() {return Fwip.id(path);}

    /** Whether this action lasts for a duration rather than being used once. */
    public boolean timed() {return timed;}

    public Component displayName() {return Component.translatable("fwip.stolen_action." + path);}

    @Nullable
    public static StolenActionKind byId(Identifier id) {
        // Scans every constant and compares full identifiers, building each id during the call.
        for (StolenActionKind k : values()) if (k.id().equals(id)) return k;
        return null;
    }

    public static StolenActionKind byOrdinal(int i) {
        StolenActionKind[] all = values();
        // floorMod wraps any int into range: with ten constants, 10 gives CREEPER_EXPLOSION and -1
        // gives BAT_FLIGHT.
        return all[Math.floorMod(i, all.length)];
    }
}
