package com.milelor.fwip.dart.behavior.trap;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Seedpod Dart — a growing thorn turret. On a block the dart plants a seedpod; on a mob it leaves
 * a mark, and a marked mob that dies sprouts a seedpod where it fell. A grown plant fires thorns
 * at nearby targets until its active time or shot budget runs out, then withers and the block is
 * restored.
 */
public final class SeedpodDart extends DartBehavior {

    public static final String OWNER = "fwip:seedpod_dart";
    /** Persistent DartState id; the state holds the optional shooter UUID. */
    public static final String STATE_ID = "fwip:seedpod";

    public record SeedState(Optional<UUID> shooter) implements DartState {
        public static final MapCodec<SeedState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(SeedState::shooter)
        ).apply(i, SeedState::new));

        @Override
        public String stateId() {
            return STATE_ID;
        }
    }

    /** The growing plant — stages 0..2 grow, stage 3 is withered. */
    public static final RegistryEntry<Block, SeedpodPlantBlock> PLANT = Reg.block("seedpod_plant",
            SeedpodPlantBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT).noCollision().instabreak()
                    .sound(SoundType.CROP).pushReaction(PushReaction.DESTROY).noLootTable().noOcclusion());
    public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<SeedpodPlantBlockEntity>> PLANT_ENTITY =
            Reg.of(Registries.BLOCK_ENTITY_TYPE, "seedpod_plant",
                    () -> new BlockEntityType<>(SeedpodPlantBlockEntity::new, Set.of(PLANT.get())));

    /** The thorn projectile the plant fires. */
    public static final RegistryEntry<EntityType<?>, EntityType<SeedpodThorn>> THORN =
            Reg.keyed(Registries.ENTITY_TYPE, "seedpod_thorn", key -> EntityType.Builder.of(SeedpodThorn::new,
                            MobCategory.MISC).noLootTable().noSave().sized(0.15F, 0.15F).clientTrackingRange(4)
                    .updateInterval(10).build(key));

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> THORN_BITS =
            FwipParticles.simple("seedpod_bits");
    /** Leaves falling off a withering plant. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> WITHER_LEAF =
            FwipParticles.simple("seedpod_leaf");

    private final ConfigSpec.Builder plant = cfg.section("plant");

    final ConfigValue.Int growTicks = plant.ticks("growTicks", 40);
    final ConfigValue.Int activeTicks = plant.ticks("activeTicks", 600);
    final ConfigValue.Int fireInterval = plant.ticks("fireInterval", 30);
    /**
     * Range 0..1000. A value of 0 means a grown plant withers before firing.
     */
    final ConfigValue.Int maxShots = plant.integer("maxShots", 12, 0, 1000);
    final ConfigValue.Dbl range = plant.blocks("range", 10.0);
    final ConfigValue.Int witherTicks = plant.ticks("witherTicks", 20);
    private final ConfigValue.Bool atPlayers = plant.bool("firesAtPlayers", false);
    boolean firesAtPlayers() {
        return atPlayers.on();
    }
    private final ConfigSpec.Builder thorns = cfg.section("thorns");
    final ConfigValue.Dbl thornDamage = thorns.health("thornDamage", 1.0);
    final ConfigValue.Dbl thornSpeed = thorns.number("thornSpeed", 1.3, 0.1, 10.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    final ConfigValue.Dbl thornGravity = thorns.number("thornGravity", 0.01, 0.0, 0.2);
    final ConfigValue.Int thornLife = thorns.ticks("thornLifetime", 40);
    private final ConfigValue.Int markDuration = cfg.section("on_mob").ticks("deathMarkDuration", 200);
    private final ConfigValue.Int ledgerMargin = cfg.section("plant").ticks("ledgerSafetyMargin", 200);

    /** Targets whose mark was newly applied by the current hit, so a refused hit can undo it. */
    private static final Map<LivingEntity, Boolean> FRESH =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Marked entities that were seen dying; resolved on the next level tick. */
    private static final Map<LivingEntity, Boolean> DYING =
            Collections.synchronizedMap(new WeakHashMap<>());

    public SeedpodDart() {
        super(DartTypes.SEEDPOD);
        registerEffect(MobEffectCategory.NEUTRAL, 0x6F9A3A);
        DartStates.register(STATE_ID, SeedState.CODEC);

        FwipServerHooks.onDeath((victim, source) -> {
            // putIfAbsent means repeated death calls for one entity queue it once.
            if (isMarked(victim)) DYING.putIfAbsent(victim, Boolean.TRUE);
            return true;
        });
        FwipServerHooks.onLevelTick(this::confirmDeaths);
    }

    public static SeedpodDart get() {
        return (SeedpodDart) DartBehaviors.get(DartTypes.SEEDPOD);
    }

    public boolean isMarked(LivingEntity entity) {
        var holder = effectHolder();
        // With no effect holder, nothing counts as marked.
        return holder != null && entity.hasEffect(holder);
    }

    // -- planting ------------------------------------------------------------------

    static boolean spared(LivingEntity target) {
        // Players, pets, villagers, iron golems and tagged entities are spared.
        return target instanceof Player || Trap1Targets.isPetOf(target, null)
                || target instanceof AbstractVillager || target instanceof IronGolem
                || target.is(FwipTags.DART_NEVER_TARGET);
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        var dart = hit.adjacent();
        // The dart sticks in the block when no plant could be placed, and is used up when one was.
        if (plant(hit.level(), dart, hit.face(), hit.shooter()) == null) return BlockOutcome.STICK;
        return BlockOutcome.CONSUMED;
    }

    /** Plant a seedpod at {@code pos} facing {@code facing}. Null if the cell can't host one.
     *  The ledger entry lives for the plant's whole life plus a safety margin. */
    public @Nullable SeedpodPlantBlockEntity plant(ServerLevel level, BlockPos pos, Direction facing, @Nullable Entity shooter) {
        if (!Trap1Blocks.free(level, pos) || !Trap1Blocks.supported(level, pos, facing)) return null;
        var state = PLANT.get().defaultBlockState()
                .setValue(SeedpodPlantBlock.FACING, facing)
                .setValue(SeedpodPlantBlock.STAGE, 0);
        // The ledger entry must outlive grow + active + wither time. With the defaults that is 40
        // + 600 + 20 + 200 = 860 ticks.
        int budget = growTicks.i() + activeTicks.i() + witherTicks.i() + ledgerMargin.i();
        if (!Trap1Blocks.place(level, pos, state, OWNER, budget, shooter, facing)) return null;
        if (!(level.getBlockEntity(pos) instanceof SeedpodPlantBlockEntity plant)) return null;
        plant.owner = shooter != null ? shooter.getUUID() : null;
        plant.setChanged();
        var c = Vec3.atCenterOf(pos);
        level.playSound(null, c.x, c.y, c.z, FwipSounds.SEEDPOD_GROW.get(), SoundSource.BLOCKS, 0.9F,
                1.1F + FwipRandom.get(level).nextFloat() * 0.2F);
        level.sendParticles(THORN_BITS.get(), c.x, c.y, c.z, 5, 0.2, 0.2, 0.2, 0.02);
        return plant;
    }

    // -- the plant's life ----------------------------------------------------------

    /** Called by the block entity each tick: advance growth, fire on cadence, or wither. */
    void tickPlant(ServerLevel level, BlockPos pos, BlockState state, SeedpodPlantBlockEntity plant) {
        plant.age++;
        int stage = state.getValue(SeedpodPlantBlock.STAGE);
        // Clamped to at least 1, so a zero grow time still gives a one-tick grow window.
        int grow = Math.max(1, growTicks.i());
        if (stage == 3) {
            // Withered: once the wither phase ends the block is restored from the ledger.
            if (++plant.witherAge >= witherTicks.i()) {
                var c = Vec3.atCenterOf(pos);
                level.sendParticles(WITHER_LEAF.get(), c.x, c.y, c.z, 6, 0.2, 0.2, 0.2, 0.01);
                WorldChangeLedger.restore(level, pos);
            }
            return;
        }
        // Growth: halves of the grow window map to stages 0/1, then stage 2 when grown.
        int want = plant.age >= grow ? 2 : plant.age * 2 >= grow ? 1 : 0;
        if (want != stage) {
            level.setBlock(pos, state.setValue(SeedpodPlantBlock.STAGE, want), Block.UPDATE_CLIENTS);
            var c = Vec3.atCenterOf(pos);
            level.playSound(null, c.x, c.y, c.z, FwipSounds.SEEDPOD_GROW.get(), SoundSource.BLOCKS, 0.6F, 1.0F + want * 0.15F);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, c.x, c.y, c.z, 3, 0.2, 0.2, 0.2, 0.0);
            plant.setChanged();
            // Returning here means a stage change never fires or withers on the same tick; those
            // checks wait for the next tick.
            return;
        }
        if (stage < 2) return; // still a seedling — nothing to fire with
        // Active time counts from the end of growth. With grow 40 and active 600, the plant
        // withers at age 640. With maxShots 0 it withers on the first tick after it is fully
        // grown.
        if (plant.age - grow >= activeTicks.i() || plant.shots >= maxShots.i()) {
            wither(level, pos, state, plant);
            return;
        }
        // age is odd on every other tick, so shots only go off on even ticks and an odd interval
        // rounds up. With interval 31 and a shot at 40, the next shot comes at 72, not 71.
        if (plant.age - plant.lastShot < fireInterval.i() || plant.age % 2 != 0) return;
        var dir = state.getValue(SeedpodPlantBlock.FACING);
        var mouth = mouth(pos, dir);
        var owner = plant.owner == null ? null : ownerEntity(level, plant.owner);
        var target = findTarget(level, mouth, owner);
        // An empty scan uses no shot and leaves lastShot alone, so the plant rescans on every even
        // tick until it finds a target.
        if (target == null) return; // nothing to shoot at; try again on a later tick
        fire(level, mouth, target, owner);
        plant.shots++;
        plant.lastShot = plant.age;
        plant.setChanged();
    }

    /** The firing point: offset from the block centre along the facing. */
    public static Vec3 mouth(BlockPos pos, Direction facing) {
        // The mouth sits 0.2 blocks from the block centre toward the facing, still inside the
        // cell. For example, pos (0,64,0) facing UP gives (0.5, 64.7, 0.5).
        return Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(0.19999999999999996));
    }

    /** Nearest candidate in range that is visible from the mouth. */
    public @Nullable LivingEntity findTarget(ServerLevel level, Vec3 mouth, @Nullable Entity owner) {
        double range = this.range.d();
        LivingEntity best = null;
        // Starting at range² drops entities in the box corners beyond the sphere. Because the test
        // is <=, a later entity at equal distance replaces an earlier one.
        double bestDist = range * range;
        for (var e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(mouth, mouth).inflate(range), candidate -> Trap1Targets.seedpodCandidate(candidate, owner))) {
            double d = e.getBoundingBox().getCenter().distanceToSqr(mouth);
            if (d <= bestDist && Trap1Targets.canSee(level, mouth, e, null)) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private void fire(ServerLevel level, Vec3 mouth, LivingEntity target, @Nullable Entity owner) {
        var thorn = THORN.get().create(level, EntitySpawnReason.TRIGGERED);
        if (thorn == null) return;
        thorn.setPos(mouth);
        if (owner != null) thorn.setOwner(owner);
        // Lead the target by the thorn's flight time and compensate for gravity drop.
        var aim = target.getBoundingBox().getCenter();
        double speed = thornSpeed.d();
        // Flight time in ticks is distance over speed. For example, 6.5 blocks at 1.3 gives 5
        // ticks.
        double flight = aim.distanceTo(mouth) / speed;
        // Lead is horizontal only. The gravity term raises the aim by 0.5·g·t², so 0.01 over 5
        // ticks lifts it by 0.125 blocks.
        aim = aim.add(target.getDeltaMovement().multiply(flight, 0.0, flight))
                .add(0.0, 0.5 * thornGravity.d() * flight * flight, 0.0);
        var toward = aim.subtract(mouth);
        thorn.shoot(toward.x, toward.y, toward.z, (float) speed, 0.0F);
        level.addFreshEntity(thorn);
        level.playSound(null, mouth.x, mouth.y, mouth.z, FwipSounds.SEEDPOD_SHOOT.get(), SoundSource.BLOCKS,
                0.8F, 1.1F + FwipRandom.get(level).nextFloat() * 0.3F);
        level.sendParticles(THORN_BITS.get(), mouth.x, mouth.y, mouth.z, 2, 0.05, 0.05, 0.05, 0.02);
    }

    private void wither(ServerLevel level, BlockPos pos, BlockState state, SeedpodPlantBlockEntity plant) {
        level.setBlock(pos, state.setValue(SeedpodPlantBlock.STAGE, 3), Block.UPDATE_CLIENTS);
        plant.witherAge = 0;
        plant.setChanged();
        var c = Vec3.atCenterOf(pos);
        level.playSound(null, c.x, c.y, c.z, FwipSounds.SEEDPOD_WITHER.get(), SoundSource.BLOCKS,
                0.9F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
        level.sendParticles(WITHER_LEAF.get(), c.x, c.y, c.z, 8, 0.25, 0.25, 0.25, 0.01);
    }

    /** The plant was broken: play the break effects and restore the block from the ledger. */
    void breakPlant(ServerLevel level, BlockPos pos, BlockState state) {
        // Guards against restoring the ledger when the cell no longer holds a plant.
        if (!level.getBlockState(pos).is(PLANT.get())) return;
        brokenFx(level, pos, state);
        WorldChangeLedger.restore(level, pos);
    }

    void brokenFx(ServerLevel level, BlockPos pos, BlockState state) {
        var c = Vec3.atCenterOf(pos);
        level.sendParticles(THORN_BITS.get(), c.x, c.y, c.z, 10, 0.2, 0.2, 0.2, 0.05);
        level.playSound(null, c.x, c.y, c.z, FwipSounds.SEEDPOD_WITHER.get(), SoundSource.BLOCKS, 0.8F, 1.5F);
    }

    private static @Nullable Entity ownerEntity(ServerLevel level, UUID id) {
        var online = level.getEntity(id);
        // level.getEntity only finds entities in this level, so the player list covers an online
        // shooter in another level. Offline shooters resolve to null.
        return online != null ? online : level.getServer().getPlayerList().getPlayer(id);
    }

    // -- infection -----------------------------------------------------------------

    @Override
    public void beforeDamage(DartHit hit) {
        var target = hit.target();
        if (!target.isAlive()) return;
        // Remember marks that are new with this hit, so a refused hit can take them back.
        if (!isMarked(target)) FRESH.put(target, Boolean.TRUE);
        mark(target, hit.shooter(), hit.duration(markDuration.i()));
    }

    @Override
    public void damageRefused(DartHit hit) {
        // Only a mark recorded as new by beforeDamage is cleared; an older mark survives.
        if (FRESH.remove(hit.target()) != null) clearEffect(hit.target());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // The hit landed, so a new mark stays and its undo record is dropped.
        FRESH.remove(hit.target());
        var target = hit.target();
        hit.level().sendParticles(THORN_BITS.get(), hit.pos().x, hit.pos().y, hit.pos().z, 4, 0.1, 0.1, 0.1, 0.03);
        // Already dying from this hit: queue it for the death check.
        if (target.isDeadOrDying()) DYING.putIfAbsent(target, Boolean.TRUE);
    }

    private void mark(LivingEntity target, @Nullable Entity shooter, int ticks) {
        DartDataManager.putState(target, new SeedState(Optional.ofNullable(shooter).map(Entity::getUUID)));
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, true, true), shooter);
    }

    /** Each level tick: entities queued in {@link #DYING} for this level that are still dying
     *  grow a plant where they died. */
    private void confirmDeaths(ServerLevel level) {
        if (DYING.isEmpty()) return;
        List<LivingEntity> done = new ArrayList<>();
        // Matching entries are collected and removed under the map's lock, so a concurrent put
        // cannot break the iteration. Entries from other levels wait for their own level's tick.
        synchronized (DYING) {
            for (var e : DYING.keySet()) if (e.level() == level) done.add(e);
            done.forEach(DYING::remove);
        }
        for (var e : done) {
            // A no-longer-dying entity is still taken off the queue and is never rechecked.
            if (!e.isDeadOrDying()) continue; // survived after all
            var st = DartDataManager.state(e, STATE_ID, SeedState.class);
            var shooter = st == null || st.shooter().isEmpty() ? null
                    : ownerEntity(level, st.shooter().get());
            growWhereDied(level, e, shooter);
            // The state is removed whether or not a plant could be grown.
            DartDataManager.removeState(e, STATE_ID);
        }
    }

    /** Plant on the first free, supported cell at or up to six blocks below the entity, stopping
     *  at the first solid block. Null if nothing could be planted. */
    public @Nullable SeedpodPlantBlockEntity growWhereDied(ServerLevel level, LivingEntity entity,
                                                           @Nullable Entity shooter) {
        // The small upward nudge keeps a Y that sits a hair below a block top inside the cell the
        // entity stands in.
        var base = BlockPos.containing(entity.getX(), entity.getY() + 0.01, entity.getZ());
        // Checks seven cells, from the entity's own cell down to six below.
        for (int i = 0; i <= 6; i++) {
            var pos = base.below(i);
            if (Trap1Blocks.free(level, pos) && Trap1Blocks.supported(level, pos, Direction.UP)) {
                return plant(level, pos, Direction.UP, shooter);
            }
            // Solid but not plantable: stop searching the column.
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return null;
        }
        return null;
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return THORN_BITS.get();
    }

    @Override
    public int defaultDuration() {
        return markDuration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        mark(target, shooter, ticks);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        // Clearing the mark also drops the shooter state, so no stale shooter is left behind.
        DartDataManager.removeState(target, STATE_ID);
    }

    /** Sprout a plant where the target stands. */
    @Override
    public boolean trigger(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) return false;
        var st = DartDataManager.state(target, STATE_ID, SeedState.class);
        var shooter = st == null || st.shooter().isEmpty() ? null : ownerEntity(level, st.shooter().get());
        // Reports whether a plant was actually grown.
        return growWhereDied(level, target, shooter) != null;
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        // Survived the mark: drop the state. A dying entity keeps it for the death check.
        if (!entity.isDeadOrDying()) DartDataManager.removeState(entity, STATE_ID);
    }
}
