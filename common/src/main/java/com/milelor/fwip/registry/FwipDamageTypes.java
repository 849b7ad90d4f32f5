/*
 * Holds resource keys for the mod's damage types and turns a key into a DamageSource by looking it
 * up in the level's damage-type registry. The keys are only identifiers. The matching DamageType
 * must exist in that registry at runtime, or getOrThrow throws when a source is built. One
 * overload records a direct entity and a causing entity; the other records neither.
 */
package com.milelor.fwip.registry;

import com.milelor.fwip.Fwip;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Damage type resource keys, for use when constructing DamageSource from a level.
 */
public final class FwipDamageTypes {

    private FwipDamageTypes() {}

    public static final ResourceKey<DamageType> DART = key("dart");
    public static final ResourceKey<DamageType> SHATTER = key("shatter");
    public static final ResourceKey<DamageType> DEBT = key("debt");
    public static final ResourceKey<DamageType> STATIC_ARC = key("static_arc");
    public static final ResourceKey<DamageType> THORN = key("thorn");
    public static final ResourceKey<DamageType> STING = key("sting");
    public static final ResourceKey<DamageType> IMPACT = key("impact");
    public static final ResourceKey<DamageType> PEBBLE = key("pebble");
    public static final ResourceKey<DamageType> BARB_TUG = key("barb_tug");
    public static final ResourceKey<DamageType> SPORE = key("spore");
    public static final ResourceKey<DamageType> SYMPATHY = key("sympathy");
    public static final ResourceKey<DamageType> EMBER = key("ember");
    public static final ResourceKey<DamageType> ANCHOR = key("anchor");
    public static final ResourceKey<DamageType> TRIP = key("trip");
    public static final ResourceKey<DamageType> ERUPTION = key("eruption");

    /**
     * Builds a key in the DAMAGE_TYPE registry, with the id from Fwip.id(path). For example,
     * "barb_tug" yields the key BARB_TUG.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id(path));
    }

    /**
     * Either entity may be null. As DamageSource uses them, direct is the entity that delivered
     * the hit and cause is the one credited with it.
     */
    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type,
                                      @Nullable Entity direct, @Nullable Entity cause) {
        return new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type),
                direct, cause);
    }

    /**
     * A source with no entities attached, for damage that has no attacker or projectile.
     */
    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type) {
        return new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type));
    }
}
