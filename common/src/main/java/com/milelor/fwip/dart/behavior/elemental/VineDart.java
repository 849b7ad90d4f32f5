/*
 * Roots living targets hit by this dart with a mob effect, or gives Slowness to targets that are
 * airborne or flying, and grows timed vegetation where the dart strikes a block. An entity hit
 * flows through root(), and the effect lifecycle hooks then hold the mob in place, set a visual
 * flag and spawn a VineRoots ring that follows the host. For players, a per-tick rising-edge count
 * of jump presses ends the root early. Wall and ceiling hits queue a Column in a per-level map,
 * and tickColumns extends it step by step, withers it and finally restores every piece through
 * WorldChangeLedger. Floor hits spawn a VineRoots patch whose per-tick logic roots grounded
 * entities as they step onto it.
 */
package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * VINE — grounded targets are rooted in place; airborne or flying targets are slowed instead.
 * Where it sticks it grows: a WALL vine column, a CEILING vine strand, or a FLOOR ROOT PATCH that
 * roots ground movers crossing it. All timed, withering out before removal. Rooted players break
 * free by jumping.
 */
public final class VineDart extends DartBehavior {

    // ---- registrations ---------------------------------------------------------------------------
    public static final String VISUAL = "fwip:rooted";
    /**
     * Ownership tag handed to WorldChangeLedger.place for every vine piece this class puts into
     * the world.
     */
    public static final String OWNER = "fwip:dart_vine";
    /**
     * Key shared by MobControl.hold in effectAdded and MobControl.release in effectEnded, so the
     * release always matches the hold.
     */
    private static final String HOLD = "fwip:vine_rooted";

    /** DART_VINE — the temporary wall vine and ceiling strand piece (withering tracked in its state). */
    public static final RegistryEntry<Block, DartVineBlock> DART_VINE = Reg.block("dart_vine", DartVineBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT).replaceable().noCollision().strength(0.2F)
                    .sound(SoundType.VINE).ignitedByLava().pushReaction(PushReaction.DESTROY).noLootTable());

    /** VINE_ROOTS — either the root ring around a rooted host or a floor root patch. */
    public static final RegistryEntry<EntityType<?>, EntityType<VineRoots>> ROOTS = Reg.keyed(Registries.ENTITY_TYPE,
            "vine_roots", key -> EntityType.Builder.<VineRoots>of(VineRoots::new, MobCategory.MISC)
                    .noLootTable().noSummon().sized(1.0F, 0.5F).clientTrackingRange(8).updateInterval(4).build(key));

    /**
     * Leaf particle reused for slow hits, control-immune feedback, jump progress, the end of a
     * root and ambient patch detail.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> LEAF = FwipParticles.simple("vine_leaf");

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int rootTicks = onMob.ticks("rootDuration", 80);
    private final ConfigValue.Bool airSlow = onMob.bool("slowsAirborne", true);
    /**
     * A user-facing level from 1 to 10; onHitEntity subtracts one because the effect amplifier is
     * zero-based, so the default 2 becomes amplifier 1.
     */
    private final ConfigValue.Int airSlowLevel = onMob.integer("airborneSlownessLevel", 2, 1, 10);
    private final ConfigValue.Int airSlowTicks = onMob.ticks("airborneSlownessDuration", 80);

    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerRootTicks = players.ticks("playerRootDuration", 40);
    /**
     * Number of counted jump presses that removes a player's root; with the default 5, the fifth
     * rising edge frees them.
     */
    private final ConfigValue.Int jumpsToBreak = players.integer("playerJumpsToBreakFree", 5, 1, 100);

    private final ConfigSpec.Builder walls = cfg.section("vines");
    private final ConfigValue.Bool wallVines = walls.bool("wallVines", true);
    private final ConfigValue.Bool ceilingStrands = walls.bool("ceilingStrands", true);
    /**
     * Counts of positions queued above and below the base piece; hanging strands skip the upward
     * queue entirely.
     */
    private final ConfigValue.Int vineUp = walls.integer("vineUp", 4, 0, 32);
    private final ConfigValue.Int vineDown = walls.integer("vineDown", 4, 0, 32);
    private final ConfigValue.Int vineTicks = walls.ticks("vineDuration", 1200);
    /**
     * growColumn clamps this to vineDuration, so with 1200 and 40 the pieces turn withered at age
     * 1160.
     */
    private final ConfigValue.Int witherTicks = walls.ticks("vineWitherTime", 40);
    /**
     * tickColumns raises this to at least 1 before using it as a modulus.
     */
    private final ConfigValue.Int growEvery = walls.ticks("vineGrowInterval", 2);

    private final ConfigSpec.Builder floor = cfg.section("root_patch");
    private final ConfigValue.Bool floorPatch = floor.bool("floorPatch", true);
    /**
     * The patch footprint is radius*2+1 blocks wide, so the default radius 1 gives a 3-wide patch.
     */
    private final ConfigValue.Int patchRadius = floor.integer("patchRadius", 1, 0, 8);
    private final ConfigValue.Int patchTicks = floor.ticks("patchDuration", 600);
    private final ConfigValue.Int patchRootTicks = floor.ticks("patchRootDuration", 40);

    // ---- server state ----------------------------------------------------------------------------
    private @Nullable Holder<MobEffect> cachedHolder;
    /**
     * Active columns per level, keyed by identity; growColumn fills it, tickColumns and the
     * server-stopping hook drain it.
     */
    private final Map<ServerLevel, List<Column>> columns = new IdentityHashMap<>();
    /**
     * Per-player pair: index 0 counts presses, index 1 is 1 when jump was held on the previous
     * tick, so only presses count, not holding.
     */
    private final Map<Player, int[]> jumps = new IdentityHashMap<>(); // [countedJumps, lastJumpDown]

    public VineDart() {
        super(DartTypes.VINE);
        // Registers the root effect here, then hooks column ticking, cleanup and player tracking
        // into server events.
        registerEffect(MobEffectCategory.HARMFUL, 0x4E7A2A);
        FwipServerHooks.onLevelTick(this::tickColumns);
        FwipServerHooks.onServerStopping(s -> {
            // On shutdown every column is restored without break effects and the map cleared, so
            // no vine piece is left for a later run to track.
            for (var en : columns.entrySet()) for (Column c : en.getValue()) restoreColumn(en.getKey(), c, false);
            columns.clear();
        });
        FwipServerHooks.onEntityLeave((e, level) -> {
            // Drops a leaving player's jump counter so the identity map stops referencing that
            // player object.
            if (e instanceof Player p) jumps.remove(p);
        });
    }

    Holder<MobEffect> holder() {
        // Resolves the effect holder on first use and reuses the cached value afterwards.
        Holder<MobEffect> h = cachedHolder;
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    // ---- impact: entity --------------------------------------------------------------------------
    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        ServerLevel level = hit.level();
        // rootable decides between a root and a slow; anything flying, gliding or not grounded
        // takes the slowness branch.
        if (!rootable(t)) {
            // Not rootable (airborne or flying): slowness instead.
            if (!airSlow.on()) return;
            // Duration goes through hit.duration, and the level is shifted to a zero-based
            // amplifier as noted on airSlowLevel.
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, hit.duration(airSlowTicks.i()),
                    airSlowLevel.i() - 1), hit.shooter());
            level.sendParticles(LEAF.get(), t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(),
                    10, t.getBbWidth() * 0.4, t.getBbHeight() * 0.3, t.getBbWidth() * 0.4, 0.02);
            level.playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.VINE_GROW.get(),
                    SoundSource.NEUTRAL, 0.6F, 1.4F);
            return;
        }
        // Players get the fixed player duration here; any other entity gets the scaled mob
        // duration.
        root(t, hit.shooter(), rootTicksFor(t, rootTicks.i()));
    }

    // ---- control immunity: leaves tear off -------------------------------------------------------
    @Override protected @Nullable ParticleOptions immuneParticle() {
        return LEAF.get();
    }

    /** Players get the fixed player root duration (they break free with jumps); others use the scaled duration. */
    int rootTicksFor(LivingEntity t, int mobTicks) {
        // Players get playerRootDuration, raised to at least 1; all others get
        // DartHit.scaledDuration of the given mob ticks.
        return t instanceof Player ? Math.max(1, playerRootTicks.i()) : DartHit.scaledDuration(t, mobTicks);
    }

    /** Only grounded, non-flying entities can be rooted. */
    static boolean rootable(LivingEntity t) {
        // Flying tag, elytra gliding and player creative flight are all excluded before ground
        // contact is checked.
        if (t.is(FwipTags.FLYING) || t.isFallFlying()) return false; // elytra/fly-tagged -> slowed, not stopped
        if (t instanceof Player p && p.getAbilities().flying) return false;
        return grounded(t);
    }

    /** On the ground, or resting on a collision just below while not rising. */
    static boolean grounded(LivingEntity t) {
        if (t.onGround()) return true;
        // Rising faster than 0.01 blocks per tick counts as airborne even when a block is just
        // below.
        if (t.getDeltaMovement().y > 0.01) return false; // mid-jump reads as airborne
        // Probes a box shifted 0.06 down and shrunk 0.01 on each horizontal side, so a wall
        // touched from the side does not count as ground.
        return !t.level().noCollision(t, t.getBoundingBox().move(0, -0.06, 0).deflate(0.01, 0, 0.01));
    }

    /** Root an entity directly (impact handler + floor patches). */
    void root(LivingEntity t, @Nullable Entity by, int ticks) {
        // Keeps the longer root: with 60 ticks left and a new 40-tick root the current one stays,
        // though sound and particles still play.
        MobEffectInstance cur = t.getEffect(holder());
        if (cur == null || cur.getDuration() < ticks) {
            // Only replaces a shorter root.
            t.addEffect(new MobEffectInstance(holder(), Math.max(1, ticks), 0, false, true, true), by);
        }
        // Sound and particles only on the server, where sendParticles is available.
        if (t.level() instanceof ServerLevel level) {
            level.playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.VINE_GROW.get(),
                    SoundSource.NEUTRAL, 1.0F, 0.9F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MANGROVE_ROOTS.defaultBlockState()),
                    t.getX(), t.getY() + 0.1, t.getZ(), 16, t.getBbWidth() * 0.5, 0.05, t.getBbWidth() * 0.5, 0.05);
        }
    }

    public boolean isRooted(LivingEntity e) {
        // Being rooted is exactly having the vine effect in any amount.
        return e.hasEffect(holder());
    }

    // ---- effect lifecycle ------------------------------------------------------------------------
    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // Everything after this needs a server level: the mob hold, the visual and the ring
        // entity.
        if (!(e.level() instanceof ServerLevel level)) return;
        MobControl.hold(e, HOLD, MobControl.Hold.ROOTED);
        DartDataManager.setVisual(e, VISUAL, 1);
        // Seeds the previous-tick flag with the current jump input, so a jump already held when
        // the root lands does not count.
        if (e instanceof ServerPlayer p) jumps.put(p, new int[]{0, p.getLastClientInput().jump() ? 1 : 0});
        // Spawns a ring only when the host has no live one, so a resumed effect does not stack
        // rings.
        if (rootsOf(level, e) == null) {
            VineRoots r = ROOTS.get().create(level, EntitySpawnReason.TRIGGERED);
            if (r != null) {
                r.around(e);
                level.addFreshEntity(r);
            }
        }
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // Resuming repeats the full setup; the ring check prevents duplicates, but the player's
        // jump count starts again from zero.
        effectAdded(e, amplifier);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Undoes effectAdded: releases the hold, clears the visual, forgets the counter and lets
        // the host's ring wither.
        MobControl.release(e, HOLD);
        DartDataManager.clearVisual(e, VISUAL);
        if (e instanceof Player p) jumps.remove(p);
        VineRoots r = rootsOf(level, e);
        if (r != null) r.wither();
        level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.VINE_WITHER.get(),
                SoundSource.NEUTRAL, 0.7F, 1.1F);
        level.sendParticles(LEAF.get(), e.getX(), e.getY() + 0.2, e.getZ(), 8, e.getBbWidth() * 0.5, 0.1,
                e.getBbWidth() * 0.5, 0.02);
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // Must run every tick so no press edge is missed between checks.
        return true; // jump detection
    }

    /**
     * The "jump the vines off" mechanic — a rising edge of the client jump input counts; N counted jumps
     * snap the roots and free the entity. Players only.
     */
    @Override
    public void effectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Only server players have client jump input to read; other hosts just wait out the
        // duration.
        if (!(entity instanceof ServerPlayer p)) return;
        // A missing counter starts with the held flag set, so the very first tick cannot count as
        // a press.
        int[] j = jumps.computeIfAbsent(p, k -> new int[]{0, 1});
        boolean down = p.getLastClientInput().jump();
        // Counts only a press: jump down now while it was up on the previous tick.
        if (down && j[1] == 0) {
            j[0]++;
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.VINE_BREAK,
                    SoundSource.PLAYERS, 0.6F, 0.8F + 0.1F * j[0]);
            level.sendParticles(LEAF.get(), p.getX(), p.getY() + 0.1, p.getZ(), 4, 0.3, 0.05, 0.3, 0.03);
            // On reaching the threshold the root is removed, and the return skips the flag update
            // because the counter is no longer needed.
            if (j[0] >= jumpsToBreak.i()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.MANGROVE_ROOTS.defaultBlockState()), p.getX(), p.getY() + 0.1, p.getZ(),
                        24, 0.4, 0.1, 0.4, 0.1);
                p.removeEffect(holder());
                return;
            }
        }
        // Remember this tick's input for the next edge check.
        j[1] = down ? 1 : 0;
    }

    /** Counted jumps so far in the live root. */
    public int jumpsSoFar(Player p) {
        // Returns 0 for players with no live counter.
        int[] j = jumps.get(p);
        return j == null ? 0 : j[0];
    }

    /** Feeds one jump-input state into the counter without effects, as {@link #effectTick} would. */
    public void simulateJump(ServerPlayer p, boolean down) {
        // Same edge logic as effectTick; with no prior entry, inputs true, false, true count a
        // single press, because the first true is treated as already held.
        int[] j = jumps.computeIfAbsent(p, k -> new int[]{0, 1});
        if (down && j[1] == 0) {
            j[0]++;
            if (j[0] >= jumpsToBreak.i()) p.removeEffect(holder());
        }
        j[1] = down ? 1 : 0;
    }

    static @Nullable VineRoots rootsOf(ServerLevel level, LivingEntity host) {
        // Looks within the host box grown by one block for a mode-0 ring that is not withering and
        // names this host; returns the first match.
        for (VineRoots r : level.getEntitiesOfClass(VineRoots.class, host.getBoundingBox().inflate(1.0))) {
            if (r.mode() == 0 && !r.withering() && host.getUUID().equals(r.hostUuid())) return r;
        }
        return null;
    }

    // ---- floor root rings ------------------------------------------------------------------------
    /** Per-tick logic for roots: host rings follow their host; patches root ground movers crossing them. */
    void rootsTick(ServerLevel level, VineRoots r) {
        // Mode 0 is a host ring; any other mode is handled as a floor patch below.
        if (r.mode() == 0) {
            Entity h = r.hostUuid() == null ? null : level.getEntity(r.hostUuid());
            // The ring withers once its host is missing, dead or no longer rooted.
            if (!(h instanceof LivingEntity host) || !host.isAlive() || !isRooted(host)) {
                r.wither();
                return;
            }
            // Moves only when the ring has drifted more than 0.01 blocks, since the squared
            // distance is compared to 1e-4.
            if (host.position().distanceToSqr(r.position()) > 1.0E-4) r.setPos(host.getX(), host.getY(), host.getZ());
            return;
        }
        // PATCH — roots laid on the floor snag ground movers crossing them, briefly.
        double half = r.rootWidth() * 0.5;
        // Catch box centred on the patch, rootWidth wide and from 0.1 below to 0.7 above it; a
        // width of 3 gives half 1.5.
        AABB area = new AABB(r.getX() - half, r.getY() - 0.1, r.getZ() - half,
                r.getX() + half, r.getY() + 0.7, r.getZ() + half);
        // Rebuilt each tick; compared with the previous tick's set, it lets only newly arriving
        // entities be rooted.
        Set<UUID> now = new HashSet<>();
        // The shooter is looked up by UUID for attribution and may be null if it is gone.
        Entity owner = r.owner() == null ? null : level.getEntity(r.owner());
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && !e.isSpectator())) {
            // Entities in the air are not recorded, so landing on the patch later counts as
            // arriving.
            if (!grounded(e)) continue; // only the ones treading the roots
            now.add(e.getUUID());
            // Entities already recorded stay recorded while they stand here, so one who outlasts a
            // root is not rooted again until they step off and return.
            if (r.inside.contains(e.getUUID()) || isRooted(e)) continue; // only newly entering, not already rooted
            // Control-immune entities only shed leaves and are skipped.
            if (DartHit.isControlImmune(e)) {
                level.sendParticles(LEAF.get(), e.getX(), e.getY() + 0.2, e.getZ(), 6, 0.3, 0.1, 0.3, 0.02);
                continue;
            }
            if (!rootable(e)) continue;
            root(e, owner, rootTicksFor(e, patchRootTicks.i()));
            // For players, a resulting root longer than playerRootDuration is swapped for one of
            // exactly that length.
            if (e instanceof Player) {
                MobEffectInstance inst = e.getEffect(holder());
                if (inst != null && inst.getDuration() > playerRootTicks.i()) {
                    e.removeEffect(holder());
                    e.addEffect(new MobEffectInstance(holder(), playerRootTicks.i(), 0,
                            false, true, true), owner);
                }
            }
        }
        // Replace last tick's occupants with this tick's grounded ones.
        r.inside.clear();
        r.inside.addAll(now);
        // Ambient leaf every 15 ticks of the patch's age.
        if (r.age() % 15 == 0) {
            // Occasional ambient leaf on the patch.
            level.sendParticles(LEAF.get(), r.getX(), r.getY() + 0.1, r.getZ(), 1,
                    half * 0.8, 0.02, half * 0.8, 0.005);
        }
    }

    // ---- impact: block ---------------------------------------------------------------------------
    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        // Wall hits grow a column in the adjacent block clinging to the struck face; floor hits
        // make a patch; all other hits hang a strand from above.
        if (hit.isWall()) {
            if (wallVines.on()) growColumn(level, hit.adjacent(), hit.face().getOpposite(), false, hit.shooter());
        } else if (hit.isFloor()) {
            if (floorPatch.on()) growPatch(level, hit.pos(), hit.shooter());
        } else if (ceilingStrands.on()) {
            growColumn(level, hit.adjacent(), Direction.UP, true, hit.shooter());
        }
        // The dart sticks whether or not the matching growth option is enabled.
        return BlockOutcome.STICK;
    }

    /** Spawn a temporary root patch (sized by patchRadius) on top of the floor block. */
    void growPatch(ServerLevel level, BlockPos floor, @Nullable Entity shooter) {
        VineRoots r = ROOTS.get().create(level, EntitySpawnReason.TRIGGERED);
        // If entity creation fails, nothing is spawned and no sound plays.
        if (r == null) return;
        // For example, radius 2 gives a 5-wide footprint, also used to spread the particles.
        int size = patchRadius.i() * 2 + 1; // roots fit the patch footprint
        r.patch(patchTicks.i(), size, shooter == null ? null : shooter.getUUID(),
                FwipRandom.get(level).nextInt());
        // Horizontal centre of the block above the floor; its height is replaced by the surface
        // value.
        Vec3 at = Vec3.atBottomCenterOf(floor.above());
        // Sits on the floor block's collision top (slabs, snow layers).
        double surface = floor.getY() + Math.max(0, level.getBlockState(floor)
                .getCollisionShape(level, floor).max(Direction.Axis.Y));
        r.setPos(at.x, surface, at.z);
        level.addFreshEntity(r);
        level.playSound(null, at.x, surface, at.z, FwipSounds.VINE_GROW.get(), SoundSource.BLOCKS, 1.0F, 0.8F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MANGROVE_ROOTS.defaultBlockState()),
                at.x, surface + 0.1, at.z, 20, size * 0.3, 0.05, size * 0.3, 0.05);
    }

    // ---- wall/ceiling growth ---------------------------------------------------------------------
    static final class Column {
        /**
         * One handle groups every piece of this column in WorldChangeLedger and is released once
         * the column is restored.
         */
        final UUID handle = WorldChangeLedger.newHandle();
        final long start;
        final Direction attach; // face the vine clings to; UP for hanging strands
        final boolean hanging;
        final @Nullable Entity shooter;
        final int life;
        final int wither;
        /**
         * up and down hold queued positions, consumed in order via upAt and downAt; placed records
         * every piece actually set, for withering and restore.
         */
        final List<BlockPos> up = new ArrayList<>();
        final List<BlockPos> down = new ArrayList<>();
        final List<BlockPos> placed = new ArrayList<>();
        int upAt, downAt;
        boolean upStopped, downStopped, withered;

        Column(long start, Direction attach, boolean hanging, @Nullable Entity shooter, int life, int wither) {
            this.start = start;
            this.attach = attach;
            this.hanging = hanging;
            this.shooter = shooter;
            this.life = life;
            this.wither = wither;
        }
    }

    /** Lay a vine column from the hit position; each branch stops at the first spot it can't grow into. */
    void growColumn(ServerLevel level, BlockPos base, Direction attach, boolean hanging, @Nullable Entity shooter) {
        // Records the game time as the column's start; withering length is clamped so it cannot
        // exceed the whole life.
        Column c = new Column(level.getGameTime(), attach, hanging, shooter, vineTicks.i(),
                Math.min(vineTicks.i(), witherTicks.i()));
        // The base piece must place first, or the column is dropped and its handle released.
        if (!placePiece(level, c, base)) {
            WorldChangeLedger.releaseHandle(c.handle); // nothing to anchor to / protected — no phantom column
            return;
        }
        // Queued positions are only checked when their turn comes in tickColumns.
        if (!hanging) for (int i = 1; i <= vineUp.i(); i++) c.up.add(base.above(i));
        for (int i = 1; i <= vineDown.i(); i++) c.down.add(base.below(i));
        // Registered only after the base piece succeeded.
        columns.computeIfAbsent(level, k -> new ArrayList<>()).add(c);
        Vec3 p = Vec3.atCenterOf(base);
        level.playSound(null, p.x, p.y, p.z, FwipSounds.VINE_GROW.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    private BlockState pieceState(Column c) {
        // Hanging strands set the HANGING property; wall pieces set the VineBlock face property
        // for the clinging direction.
        BlockState s = DART_VINE.get().defaultBlockState();
        return c.hanging ? s.setValue(DartVineBlock.HANGING, true)
                : s.setValue(VineBlock.getPropertyForFace(c.attach), true);
    }

    private boolean placePiece(ServerLevel level, Column c, BlockPos pos) {
        BlockState state = pieceState(c);
        // Needs a loaded chunk, an air block and a state that can survive at the spot.
        if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir() || !state.canSurvive(level, pos)) return false;
        // Also asks Protection with the shooter and the face opposite the attach side.
        if (!Protection.canPlace(level, pos, state, c.shooter, c.attach.getOpposite())) return false;
        // Passes the ledger a span 40 ticks longer than the column's life, while tickColumns
        // restores the column itself at age life.
        WorldChangeLedger.place(level, pos, state, OWNER, c.life + 40, c.handle, 3);
        // Stored immutable so later restore and wither steps see a fixed position.
        c.placed.add(pos.immutable());
        Vec3 p = Vec3.atCenterOf(pos);
        level.sendParticles(LEAF.get(), p.x, p.y, p.z, 3, 0.3, 0.3, 0.3, 0.01);
        return true;
    }

    private void tickColumns(ServerLevel level) {
        List<Column> list = columns.get(level);
        if (list == null || list.isEmpty()) return;
        long now = level.getGameTime();
        // Clamped to at least 1 so the modulus below cannot be zero.
        int every = Math.max(1, growEvery.i());
        Iterator<Column> it = list.iterator();
        while (it.hasNext()) {
            Column c = it.next();
            long age = now - c.start;
            // Grows only when the age is a positive multiple of the interval; with interval 2 and
            // vineUp 4, upward pieces come at ages 2, 4, 6 and 8.
            if (age > 0 && age % every == 0) {
                boolean grew = false;
                // Each step tries at most one piece per branch; the index advances even on
                // failure, and a failure stops that branch for good.
                if (!c.upStopped && c.upAt < c.up.size()) {
                    if (placePiece(level, c, c.up.get(c.upAt++))) grew = true; else c.upStopped = true;
                }
                if (!c.downStopped && c.downAt < c.down.size()) {
                    if (placePiece(level, c, c.down.get(c.downAt++))) grew = true; else c.downStopped = true;
                }
                // Half the growth steps play a place sound at the newest piece.
                if (grew && FwipRandom.get(level).nextInt(2) == 0) {
                    BlockPos last = c.placed.get(c.placed.size() - 1);
                    level.playSound(null, last, SoundEvents.VINE_PLACE, SoundSource.BLOCKS, 0.5F, 1.1F);
                }
            }
            // Withers once, at life minus wither; pieces already replaced by other blocks are left
            // alone.
            if (!c.withered && age >= c.life - c.wither) {
                c.withered = true;
                for (BlockPos p : c.placed) {
                    BlockState s = level.getBlockState(p);
                    if (s.is(DART_VINE.get()))
                        level.setBlock(p, s.setValue(DartVineBlock.WITHERED, true), Block.UPDATE_CLIENTS);
                }
                if (!c.placed.isEmpty())
                    level.playSound(null, c.placed.get(0), FwipSounds.VINE_WITHER.get(), SoundSource.BLOCKS, 0.8F, 0.9F);
            }
            // At full life the column is restored with break effects and removed through the
            // iterator, which is allowed during iteration.
            if (age >= c.life) {
                restoreColumn(level, c, true);
                it.remove();
            }
        }
    }

    private void restoreColumn(ServerLevel level, Column c, boolean effects) {
        // Unloaded positions are skipped rather than loaded.
        for (BlockPos p : c.placed) {
            if (!level.isLoaded(p)) continue;
            BlockState s = level.getBlockState(p);
            // The level event fires only when effects is on and the block is still a dart vine.
            if (effects && s.is(DART_VINE.get())) level.levelEvent(2001, p, Block.getId(s));
            WorldChangeLedger.restore(level, p);
        }
        // The handle is released after every loaded piece has been handed to restore.
        WorldChangeLedger.releaseHandle(c.handle);
    }

    public List<BlockPos> vinePieces(ServerLevel level) {
        // Returns a new list of every placed piece in all live columns of the given level.
        List<BlockPos> out = new ArrayList<>();
        List<Column> list = columns.get(level);
        if (list != null) for (Column c : list) out.addAll(c.placed);
        return out;
    }

    @Override
    public int defaultDuration() {
        // The mob root duration also serves as this dart's default duration.
        return rootTicks.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Stacks are ignored; the duration is raised to at least 1 and goes through root, so it
        // only replaces a shorter root.
        root(target, shooter, Math.max(1, ticks));
    }

}
