package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Bloom — growth. Direct hit on a mob: flowers bloom on grass around it and it gets the Bloomed mark.
 * Direct hit on water: lily pads fill outward. While Bloomed: nearby bees are called to follow the
 * marked target ({@code FollowGoal}). Block-hit elsewhere uses {@code boneMealsArea}.
 */
public final class BloomDart extends DartBehavior {

    public static final TagKey<Block> FLOWERS = TagKey.create(Registries.BLOCK, Fwip.id("bloom_flowers"));
    public static final String VISUAL = "fwip:bloom";

    private static final String TAG_DONE = "fwip.bloom_water";

    /** Petal particle. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PETAL = FwipParticles.simple("bloom_petal");

    // --- config ---
    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    private final ConfigValue.Bool boneMeal = onBlock.bool("boneMealsArea", true);
    private final ConfigValue.Int areaRadius = onBlock.integer("areaRadius", 2, 0, 8);
    private final ConfigValue.Int lilyPads = onBlock.integer("lilyPads", 2, 0, 25);

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Dbl flowerRadius = onMob.blocks("flowerRadius", 2.0);
    private final ConfigValue.Dbl flowerChance = onMob.chance("flowerChance", 1.0);
    private final ConfigValue.Bool beesFollow = onMob.bool("beesFollow", true);
    private final ConfigValue.Dbl beeRadius = onMob.blocks("beeRadius", 16.0);
    private final ConfigValue.Int followTicks = onMob.ticks("beeFollowDuration", 200);

    private final ConfigValue.Bool blossomSound = cfg.section("feedback").bool("blossomSound", true);

    private @org.jspecify.annotations.Nullable Holder<MobEffect> cachedHolder;
    /** Bees currently injected with our follow goal → the goal instance to remove once we leave. */
    private final Map<Bee, FollowGoal> followers =
            new IdentityHashMap<>();

    public BloomDart() {
        super(DartTypes.BLOOM);
        registerEffect(MobEffectCategory.BENEFICIAL, 0xF49AC1);
        // Don't leave a dangling follow goal in a bee that leaves the level while we're still tracking it.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof Bee b) {
                FollowGoal g = followers.remove(b);
                if (g != null) b.getGoalSelector().removeGoal(g);
            }
        });
        // Drop the shared follower registry on stop: keys hold Bee strongly.
        FwipServerHooks.onServerStopped(s -> followers.clear());
        // Periodic cleanup of bees that died or no longer have a bloomed target nearby.
        FwipServerHooks.onLevelTick(this::dropIdleFollowers);
    }

    private void dropIdleFollowers(ServerLevel level) {
        // Every level runs this, but only on ticks that are multiples of 40. Each level keeps only
        // its own bees.
        if (followers.isEmpty() || level.getGameTime() % 40L != 0) return;
        followers.entrySet().removeIf(en -> {
            Bee b = en.getKey();
            if (b.level() != level) return false;                 // other dimension; not its tick
            if (b.isAlive() && en.getValue().find() != null) return false; // still legitimately loyal
            // The goal is removed before the entry is dropped, so the bee does not keep a goal the
            // map no longer tracks.
            b.getGoalSelector().removeGoal(en.getValue());
            return true;
        });
    }

    Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        // effectHolder() is looked up on first use and reused after that.
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        ServerLevel level = hit.level();
        // Bloom around the target's feet instantly + apply the Bloomed mark + call bees.
        bloomAround(level, t.blockPosition(), hit.shooter());
        // The effect is applied before callBees so that a new goal's find() can already see the
        // mark. It shows no particles but does show an icon.
        t.addEffect(new MobEffectInstance(holder(), hit.duration(followTicks.i()), 0, false, false, true),
                hit.shooter());
        callBees(level, t);
        if (blossomSound.on()) level.playSound(null, t.getX(), t.getY(), t.getZ(),
                FwipSounds.BLOOM_BLOSSOM.get(), SoundSource.NEUTRAL, 1f, 1f);
        level.sendParticles(PETAL.get(), t.getX(), t.getY() + t.getBbHeight() * 0.6, t.getZ(),
                14, t.getBbWidth() * 0.5, t.getBbHeight() * 0.3, t.getBbWidth() * 0.5, 0.03);
    }

    @Override
    protected @org.jspecify.annotations.Nullable ParticleOptions immuneParticle() {
        return PETAL.get();
    }

    /** Flowers on grass in a disc around {@code feet}; each column blooms by {@code flowerChance}. */
    void bloomAround(ServerLevel level, BlockPos feet, @org.jspecify.annotations.Nullable Entity shooter) {
        double r = flowerRadius.d();
        // This bounds the square loop that the disc test trims. For example, r=2.5 gives ri=3. The
        // 1e-6 slack keeps edge cells: at r=2, (2,0) gives 4, which is ≤ 4.000001.
        int ri = (int) Math.ceil(r);
        RandomSource rnd = FwipRandom.get(level);
        Optional<HolderSet.Named<Block>> tag = BuiltInRegistries.BLOCK.get(FLOWERS);
        List<Block> flowers = new ArrayList<>();
        tag.ifPresent(set -> set.forEach(h -> flowers.add(h.value())));
        // Poppy is used when the tag is absent or empty, so the random pick never sees an empty
        // list.
        if (flowers.isEmpty()) flowers.add(Blocks.POPPY);

        for (int dx = -ri; dx <= ri; dx++) {
            for (int dz = -ri; dz <= ri; dz++) {
                if (dx * dx + dz * dz > r * r + 1e-6) continue;
                // find the grass surface with air above in this column near the feet
                for (int dy = 1; dy >= -2; dy--) {
                    BlockPos grass = feet.offset(dx, dy - 1, dz);
                    BlockPos at = grass.above();
                    if (!level.getBlockState(grass).is(Blocks.GRASS_BLOCK) || !level.getBlockState(at).isAir()) continue;
                    // The chance is rolled once per column, and only after grass is found. A
                    // failed roll ends the column, so lower grass is not tried.
                    if (rnd.nextDouble() >= flowerChance.d()) break;
                    BlockState flower = flowers.get(rnd.nextInt(flowers.size())).defaultBlockState();
                    if (flower.canSurvive(level, at) && Protection.canPlace(level, at, flower, shooter, Direction.UP)) {
                        level.setBlock(at, flower, Block.UPDATE_ALL);
                        level.levelEvent(1505, at, 6);
                    }
                    // The column is used up even if the flower cannot survive there or protection
                    // refuses it.
                    break;
                }
            }
        }
    }

    // --- self-removing mark: calls bees, tints the target, occasional petals ---

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return tickCount % 10 == 0; // ~2/sec: re-scan for bees
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        callBees(level, entity);
        // About half of the 10-tick scans emit a petal.
        if (FwipRandom.get(level).nextInt(2) == 0) {
            level.sendParticles(PETAL.get(), entity.getX(), entity.getY() + entity.getBbHeight() * 0.7, entity.getZ(),
                    1, entity.getBbWidth() * 0.4, entity.getBbHeight() * 0.2, entity.getBbWidth() * 0.4, 0.01);
        }
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // A resumed effect restores the visual exactly as a new one would.
        effectAdded(e, amplifier);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        DartDataManager.clearVisual(e, VISUAL);
    }

    /** Inject a follow goal into nearby bees so they loiter around the marked target. */
    void callBees(ServerLevel level, LivingEntity bloom) {
        if (!beesFollow.on()) return;
        double r = beeRadius.d();
        for (Bee bee : level.getEntitiesOfClass(Bee.class, bloom.getBoundingBox().inflate(r), LivingEntity::isAlive)) {
            // The inflated box is a cube, so this trims it to a sphere.
            if (bee.distanceToSqr(bloom) > r * r) continue;
            // A bee already in the map gets no second goal, even if its goal is idle or aimed
            // elsewhere.
            if (followers.containsKey(bee)) continue;
            FollowGoal g = new FollowGoal(bee);
            followers.put(bee, g);
            // Priority 1 puts this goal ahead of most bee goals. The MOVE and LOOK flags keep
            // goals that use those flags from running alongside it.
            bee.getGoalSelector().addGoal(1, g);
        }
    }

    /** Whether the bee is currently following a bloomed target. */
    public boolean isFollowing(Bee bee) {
        FollowGoal g = followers.get(bee);
        // target is non-null only between a successful canUse and stop().
        return g != null && g.target != null;
    }

    /** Idle bee loiter goal: hang above/around the bloomed target while the mark lasts. */
    final class FollowGoal extends Goal {
        private final Bee bee;
        @org.jspecify.annotations.Nullable LivingEntity target;
        private int repath;

        FollowGoal(Bee bee) {
            this.bee = bee;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private @org.jspecify.annotations.Nullable LivingEntity find() {
            double r = beeRadius.d();
            LivingEntity best = null;
            // Starting at r² rejects entities that are inside the cube but outside the sphere.
            // Using <= means the last entity at an equal distance wins.
            double bestD = r * r;
            for (LivingEntity e : bee.level().getEntitiesOfClass(
                    LivingEntity.class, bee.getBoundingBox().inflate(r),
                    e -> e != bee && e.isAlive() && e.hasEffect(holder()))) {
                double d = e.distanceToSqr(bee);
                if (d <= bestD) { bestD = d; best = e; }
            }
            return best;
        }

        @Override
        public boolean canUse() {
            // canUse refreshes target on every check, so a bee switches to whichever marked entity
            // is nearest when it starts.
            if (bee.isAngry() || bee.getTarget() != null) return false; // default duty comes first
            target = find();
            return target != null;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity t = target;
            return t != null && t.isAlive() && t.hasEffect(holder())
                    && !bee.isAngry() && bee.getTarget() == null
                    && bee.distanceToSqr(t) <= beeRadius.d() * beeRadius.d() * 1.2;
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            target = null;
            bee.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = target;
            if (t == null) return;
            bee.getLookControl().setLookAt(t, 10f, bee.getMaxHeadXRot());
            // start() sets repath to 0, so the first tick paths at once. After that the bee paths
            // every 10 ticks, while its look updates every tick.
            if (--repath > 0) return;
            repath = 10;
            // Circle the target at a per-bee angle, just outside its hitbox and above its head.
            double a = (bee.tickCount + bee.getId() * 37) * 0.08;
            // The circle radius clears half the target's width. For example, width 0.6 gives 1.9.
            double rr = 1.6 + t.getBbWidth() * 0.5;
            Vec3 p = t.position().add(Math.cos(a) * rr, t.getBbHeight() + 0.4, Math.sin(a) * rr);
            bee.getNavigation().moveTo(p.x, p.y, p.z, 1.0);
        }
    }

    // --- block-hit: lily pads on water, area bone meal on anything else ---

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        // Only water source blocks get pads. Every other block is bone-mealed if that is enabled.
        // Both paths make the dart stick.
        if (isWater(level, hit.pos())) lilyPads(level, hit.pos(), hit.shooter());
        else if (boneMeal.on()) boneMealArea(level, hit.pos(), hit.shooter());
        return BlockOutcome.STICK;
    }

    // --- flight: a dart can pass through a water surface without a block hit, since a source block
    // has no collision box; raycast the move segment for water once. ---

    @Override
    public void tickFlight(DartEntity dart) {
        // The tag limits the flight check to one lily-pad burst per dart.
        if (!(dart.level() instanceof ServerLevel level) || dart.entityTags().contains(TAG_DONE)) return;
        Vec3 from = new Vec3(dart.xo, dart.yo, dart.zo);
        Vec3 to = dart.position();
        // Skip when the dart has not moved, so there is no zero-length clip.
        if (from.distanceToSqr(to) < 1.0e-6) return;
        // The ray stops at the first collider or fluid source. isWater below then rejects solid
        // blocks and sources of other fluids.
        BlockHitResult r = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.SOURCE_ONLY, dart));
        if (r.getType() != HitResult.Type.BLOCK || !isWater(level, r.getBlockPos())) return;
        dart.addTag(TAG_DONE);
        lilyPads(level, r.getBlockPos(), dart.getOwner());
    }

    private static boolean isWater(ServerLevel level, BlockPos pos) {
        FluidState f = level.getFluidState(pos);
        // Only real water source blocks, not waterlogged blocks or flowing water.
        return f.is(Fluids.WATER) && f.isSource() && level.getBlockState(pos).is(Blocks.WATER);
    }

    /** Bone-meal every growable block within the area around the hit block (spreading, particles). */
    void boneMealArea(ServerLevel level, BlockPos center, @org.jspecify.annotations.Nullable Entity shooter) {
        int r = areaRadius.i();
        RandomSource rnd = FwipRandom.get(level);
        // Collect targets first, so blocks that become growable during this pass aren't picked up.
        List<BlockPos> targets = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos p = center.offset(dx, dy, dz);
                    BlockState s = level.getBlockState(p);
                    if (!(s.getBlock() instanceof BonemealableBlock b)) continue;
                    if (!b.isValidBonemealTarget(level, p, s, BonemealSource.INTERACTION)) continue;
                    targets.add(p);
                }
            }
        }
        int grown = 0;
        for (BlockPos p : targets) {
            BlockState s = level.getBlockState(p); // re-read: earlier growth may have changed it
            if (!(s.getBlock() instanceof BonemealableBlock b)) continue;
            if (!b.isValidBonemealTarget(level, p, s, BonemealSource.INTERACTION)
                    || !Protection.canPlace(level, p, s, shooter, Direction.UP)) continue;
            if (b.isBonemealSuccess(level, rnd, p, s, BonemealSource.INTERACTION)) {
                b.performBonemeal(level, rnd, p, s, BonemealSource.INTERACTION);
            }
            // The particles and count happen even when isBonemealSuccess fails, so grown counts
            // attempts, not growth.
            level.levelEvent(1505, p, 15);
            grown++;
        }
        Vec3 c = Vec3.atCenterOf(center).add(0, 0.6, 0);
        level.playSound(null, c.x, c.y, c.z, FwipSounds.BLOOM_BLOSSOM.get(), SoundSource.BLOCKS, 1f,
                grown > 0 ? 1f : 1.3f);
        // The spread scales with the area, and r=0 puts every particle at the centre.
        level.sendParticles(PETAL.get(), c.x, c.y, c.z, 10, r * 0.6, 0.2, r * 0.6, 0.02);
    }

    /** Fill the surface of the pond around the hit water block with lily pads, nearest first. */
    void lilyPads(ServerLevel level, BlockPos water, @org.jspecify.annotations.Nullable Entity shooter) {
        int want = lilyPads.i();
        // Lily pads share areaRadius with the bone-meal area.
        int r = areaRadius.i();
        List<BlockPos> spots = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                BlockPos w = water.offset(dx, 0, dz);
                BlockPos above = w.above();
                // Only source columns level with the hit block count, and only those with air
                // directly above become spots.
                if (!isWater(level, w)) continue;
                if (level.getBlockState(above).isAir()) spots.add(above);
            }
        }
        RandomSource rnd = FwipRandom.get(level);
        // Nearest first with some jitter; keys are rolled once per spot so the comparator stays consistent.
        Map<BlockPos, Double> keys = new HashMap<>();
        // distSqr here is always a whole number (dy is 0), and the jitter stays below 0.5, so it
        // only reorders spots at equal distance. For example, (1,0) scores 1.0 to 1.5 and never
        // passes (1,1), which scores 2.0 to 2.5.
        for (BlockPos s : spots) keys.put(s, s.distSqr(water.above()) + rnd.nextDouble() * 0.5);
        spots.sort(Comparator.comparingDouble(keys::get));
        BlockState pad = Blocks.LILY_PAD.defaultBlockState();
        int placed = 0;
        for (BlockPos at : spots) {
            // Refused spots don't count toward want, so the next nearest spot is tried. If want is
            // 0, nothing is placed but the sound and particles still play.
            if (placed >= want) break;
            if (pad.canSurvive(level, at) && Protection.canPlace(level, at, pad, shooter, Direction.UP)) {
                level.setBlock(at, pad, Block.UPDATE_ALL);
                level.levelEvent(1505, at, 8);
                placed++;
            }
        }
        Vec3 c = Vec3.atBottomCenterOf(water.above());
        level.playSound(null, c.x, c.y, c.z, FwipSounds.BLOOM_BLOSSOM.get(), SoundSource.BLOCKS, 0.9f, 1.1f);
        level.sendParticles(PETAL.get(), c.x, c.y + 0.1, c.z, 8, 0.6, 0.05, 0.6, 0.01);
    }

    @Override
    public int defaultDuration() {
        // The mark lasts as long as the configured bee follow duration by default.
        return followTicks.i();
    }

    /** Number of bees in {@code box} currently following a bloomed target. */
    public int followersNear(ServerLevel level, AABB box) {
        int n = 0;
        // Only bees that currently hold a target are counted, not every tracked bee.
        for (Bee b : level.getEntitiesOfClass(Bee.class, box)) if (isFollowing(b)) n++;
        return n;
    }
}
