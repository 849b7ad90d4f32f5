/*
 * Runs the orbit dart. An entity hit stores an OrbitState on the target, holding a pebble bitmask
 * and the shooter's UUID as a string. It then applies the neutral effect and spawns one
 * OrbitPebbles ring per host, tracked in the rings map. The effect lifecycle overrides spawn a
 * missing ring from the saved mask, and effectEnded ends the ring and deletes the saved state, so
 * the next application starts with a full ring. A block hit spawns a standalone trap pebbles
 * entity at the impact point when that option is enabled.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Orbit Dart: the victim gets a ring of orbiting pebbles for the effect's duration. Pebbles
 *  damage and push what they hit and can block projectiles. Hitting a block instead leaves a
 *  stationary pebble trap for a while. */
public final class OrbitDart extends DartBehavior {

    /**
     * The mask holds one bit per pebble slot; the shooter is an empty string when there is none,
     * which is also the codec's default when the field is missing.
     */
    public record OrbitState(int mask, String shooter) implements DartState {
        static final MapCodec<OrbitState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("mask").forGetter(OrbitState::mask),
                Codec.STRING.optionalFieldOf("shooter", "").forGetter(OrbitState::shooter)).apply(i, OrbitState::new));
        /** The shooter's UUID, or null when absent or malformed. */
        @Nullable UUID shooterId() {
            // UUID.fromString throws IllegalArgumentException on a malformed string; that case is
            // turned into null instead of failing the load.
            try { return shooter.isEmpty() ? null : UUID.fromString(shooter); }
            catch (IllegalArgumentException e) { return null; }
        }
        /**
         * Ties the record to the STATE key that DartDataManager uses for lookups.
         */
        @Override public String stateId() { return OrbitDart.STATE; }
    }

    public static final String STATE = "fwip:orbit";

    /**
     * The update interval of 1 sends the pebbles' position to clients every tick, which an
     * orbiting entity needs for smooth motion.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<OrbitPebbles>> PEBBLES
            = Reg.keyed(Registries.ENTITY_TYPE, "orbit_pebbles",
            k -> EntityType.Builder.of(OrbitPebbles::new, MobCategory.MISC)
                    .noLootTable().noSummon().sized(0.5f, 0.5f).clientTrackingRange(10).updateInterval(1).build(k));

    // ON MOB
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    /**
     * Limited to 1 to 16 so that fullMask's (1 << n) - 1 always fits in an int; for example, 4
     * gives 0b1111 = 15.
     */
    private final ConfigValue.Int pebbles = onMob.integer("pebbles", 4, 1, 16);
    private final ConfigValue.Dbl radius = onMob.blocks("radius", 1.5);
    private final ConfigValue.Int lap = onMob.integer("lapTicks", 40, 1, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl damage = onMob.health("damage", 2.0);
    private final ConfigValue.Int hitCooldown = onMob.integer("hitCooldown", 10, 0, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl push = onMob.number("pushStrength", 0.5, 0.0, 8.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl pebbleSize = onMob.blocks("pebbleSize", 0.3);
    private final ConfigValue.Bool blocksShots = onMob.bool("blocksProjectiles", true);

    // ON BLOCK
    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    private final ConfigValue.Bool trap = onBlock.bool("trapOnBlock", true);
    private final ConfigValue.Int trapDuration = onBlock.ticks("trapDuration", 400);

    /**
     * Set by the constructor, so get() returns null until a behavior is built and returns the last
     * one built after that.
     */
    private static @Nullable OrbitDart instance;
    /**
     * Filled lazily by holder() on first use, because effectHolder() is not called in the
     * constructor.
     */
    private @Nullable Holder<MobEffect> cachedHolder;
    /** Host -> its live pebble ring. Removed when the effect ends, the host leaves, or the server stops. */
    private final Map<LivingEntity, OrbitPebbles> rings = new IdentityHashMap<>();

    public OrbitDart() {
        super(DartTypes.ORBIT);
        registerEffect(MobEffectCategory.NEUTRAL, 0x8A8A8A);
        instance = this;
        DartStates.register(STATE, OrbitState.CODEC);
        // Stop tracking a host's ring once the host leaves the level or the server stops.
        FwipServerHooks.onEntityLeave((e, lvl) -> { if (e instanceof LivingEntity l) rings.remove(l); });
        FwipServerHooks.onServerStopped(s -> rings.clear());
    }

    public static @Nullable OrbitDart get() { return instance; }

    /**
     * Not synchronized; a race at worst calls effectHolder() twice and stores the same kind of
     * result.
     */
    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    // READS
    public double pebbleSize() { return pebbleSize.d(); }
    public int hitCooldown() { return hitCooldown.i(); }
    public double damage() { return damage.d(); }
    public double push() { return push.d(); }
    boolean hasOrbit(LivingEntity e) { return e.hasEffect(holder()); }
    @Nullable OrbitPebbles pebblesOf(LivingEntity e) { return rings.get(e); }

    /** Persist a thinned pebble mask. An empty mask removes the effect. */
    void saveMask(LivingEntity e, int mask) {
        // An empty mask ends the effect instead of being stored; otherwise the original shooter is
        // kept so a respawned ring still credits them.
        if (mask == 0) { e.removeEffect(holder()); return; }
        OrbitState old = DartDataManager.state(e, STATE, OrbitState.class);
        DartDataManager.putState(e, new OrbitState(mask, old != null ? old.shooter() : ""));
    }

    // HIT ENTITY
    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        // Dead targets get no state, effect or ring.
        if (!t.isAlive()) return;
        // Re-Orbit: end any ring the target already carries before starting a fresh one.
        OrbitPebbles old = rings.get(t);
        // The old ring is ended only if it is still live, and its map entry is always dropped so
        // the spawn check below can start a new ring.
        if (old != null) { if (!old.isRemoved()) old.end(hit.level()); rings.remove(t); }
        // Always resets to a full mask, unlike applyEffect, which keeps an existing saved state.
        DartDataManager.putState(t, new OrbitState(fullMask(), hit.shooter() != null ? hit.shooter().getUUID().toString() : ""));
        // If effectAdded has already registered a ring during this call, the containsKey check
        // below stops a second ring from spawning.
        t.addEffect(new MobEffectInstance(holder(), hit.duration(duration.i()), 0), hit.shooter());
        // Spawn a ring only if none is tracked yet.
        if (!rings.containsKey(t)) spawnRing(hit.level(), t, savedMask(t));
        hit.level().playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.ORBIT_HIT.get(), SoundSource.NEUTRAL, 0.6f, 0.7f);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState());
    }

    // HIT BLOCK
    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        // With traps off, the dart only sticks and no entity is created.
        if (!trap.on()) return BlockOutcome.STICK;
        OrbitPebbles p = PEBBLES.get().create(level, EntitySpawnReason.TRIGGERED);
        if (p != null) {
            // Moves the spawn point 0.3 blocks out along the hit face's normal; a hit on a top
            // face at y=64.0 places the trap at y=64.3.
            Vec3 at = hit.location().add(Vec3.atLowerCornerOf(hit.face().getUnitVec3i()).scale(0.3));
            // The dart and the shooter can each be absent, so either UUID may be null.
            p.setupTrap(hit.dart() != null ? hit.dart().getUUID() : null,
                    hit.shooter() != null ? hit.shooter().getUUID() : null,
                    pebbles.i(), (float) radius.d(), lap.i(), level.getGameTime(), trapDuration.i());
            p.snapTo(at.x, at.y, at.z, 0, 0);
            level.addFreshEntity(p);
            level.playSound(null, at.x, at.y, at.z, FwipSounds.ORBIT_HIT.get(), SoundSource.NEUTRAL, 0.6f, 0.7f);
        }
        return BlockOutcome.STICK;
    }

    public boolean blocksProjectiles() { return blocksShots.on(); }

    // LIFECYCLE
    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // Server side only, and only when no ring is tracked; with no saved state, savedMask falls
        // back to a full ring.
        if (e.level() instanceof ServerLevel sl && !rings.containsKey(e)) spawnRing(sl, e, savedMask(e));
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        if (e.level() instanceof ServerLevel sl && !rings.containsKey(e)) spawnRing(sl, e, savedMask(e));
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // The ring leaves tracking before it is ended; removing the saved state makes the next
        // application start with a full mask.
        OrbitPebbles p = rings.remove(e);
        if (p != null && !p.isRemoved()) p.end(level);
        DartDataManager.removeState(e, STATE);
    }

    private int savedMask(LivingEntity e) {
        OrbitState s = DartDataManager.state(e, STATE, OrbitState.class);
        // Used by all three spawn paths, so a missing state always means a full ring.
        return s != null ? s.mask() : fullMask();
    }

    private int fullMask() { return (1 << pebbles.i()) - 1; }

    private void spawnRing(ServerLevel level, LivingEntity e, int mask) {
        OrbitPebbles p = PEBBLES.get().create(level, EntitySpawnReason.TRIGGERED);
        if (p == null) return;
        // The shooter comes from the saved state rather than from a hit, so respawns after
        // effectResumed keep it; a malformed value gives null.
        OrbitState s = DartDataManager.state(e, STATE, OrbitState.class);
        UUID shooter = s != null ? s.shooterId() : null;
        p.setupOnHost(e, shooter, pebbles.i(), mask, (float) radius.d(), lap.i(), level.getGameTime());
        p.snapTo(e.getX(), e.getY(), e.getZ(), 0, 0);
        level.addFreshEntity(p);
        // Registered only after the entity is added, and this replaces any earlier entry for the
        // same host.
        rings.put(e, p);
    }

    @Override
    public int defaultDuration() { return duration.i(); }

    // APPLY
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Reapplication keeps an existing thinned mask and its shooter; fresh state is written
        // only when none exists.
        if (DartDataManager.state(target, STATE, OrbitState.class) == null) {
            DartDataManager.putState(target, new OrbitState(fullMask(), shooter != null ? shooter.getUUID().toString() : ""));
        }
        // The amplifier is always 0, and the stacks argument does not change the effect.
        target.addEffect(new MobEffectInstance(holder(), ticks, 0), shooter);
    }

    /** The host's live pebble ring, or null if none is tracked. */
    public @Nullable OrbitPebbles ring(LivingEntity e) { return rings.get(e); }
}
