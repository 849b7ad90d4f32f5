/*
 * Defines the amber dart and registers the cocoon's data component, block, block entity and item.
 * A hit runs in two phases. impactDamage checks whether the target is a weak mob that can be
 * sealed and has room, stores the room in planned and cancels the damage. onHitEntity then takes
 * the plan out again and seals the mob, or coats the target in honey. Sealing checks the planned
 * room again, saves the mob with its pose, fills the cocoon cells, gives the data to the master
 * block entity and discards the mob. Players are never sealed.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The amber dart seals weakened, capturable mobs into an amber cocoon block that stores the mob and its
 * pose; anything else it hits is slowed and coated in honey.
 */
public final class AmberDart extends DartBehavior {

    /** The entity frozen inside a sealed amber cocoon, made portable with a full respawn snapshot. */
    public static final RegistryEntry<DataComponentType<?>, DataComponentType<AmberMob>> AMBER_MOB =
        Reg.of(Registries.DATA_COMPONENT_TYPE, "amber_mob", () -> DataComponentType.<AmberMob>builder()
            .persistent(AmberMob.CODEC).networkSynchronized(AmberMob.STREAM_CODEC).cacheEncoding().build());

    /**
     * The cocoon has no loot table and uses PushReaction.BLOCK, so pistons cannot move it. It does
     * not block view, cause suffocation or conduct redstone.
     */
    public static final RegistryEntry<Block, AmberCocoonBlock> COCOON =
        Reg.block("amber_cocoon", AmberCocoonBlock::new, () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE).strength(1.2f, 3f).requiresCorrectToolForDrops()
            .sound(SoundType.HONEY_BLOCK).noOcclusion().isViewBlocking((s, l, p, a) -> false)
            .isSuffocating((s, l, p) -> false).isRedstoneConductor((s, l, p) -> false)
            .pushReaction(PushReaction.BLOCK).noLootTable());

    /**
     * The block entity type is valid only for the cocoon block.
     */
    public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<AmberCocoonBlockEntity>>
        COCOON_ENTITY = Reg.of(Registries.BLOCK_ENTITY_TYPE, "amber_cocoon",
            () -> new BlockEntityType<>(AmberCocoonBlockEntity::new, Set.of(COCOON.get())));

    /**
     * Stacks of one, so each item holds exactly one stored mob.
     */
    public static final RegistryEntry<Item, AmberCocoonItem> COCOON_ITEM =
        Reg.item("amber_cocoon", p -> new AmberCocoonItem(COCOON.get(), p),
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    private final ConfigSpec.Builder sealing = cfg.section("sealing");
    private final ConfigValue.Bool seals = sealing.bool("sealsWeakMobs", true);
    /**
     * Default 0.3: a mob can be sealed at or below 30% of its max health.
     */
    private final ConfigValue.Dbl sealBelow = sealing.chance("sealHealthFraction", 0.3);
    private final ConfigValue.Bool moddedMobs = sealing.bool("capturableModdedMobs", true);
    private final ConfigSpec.Builder honeyCfg = cfg.section("honey");
    private final ConfigValue.Int slowTicks = honeyCfg.ticks("slownessDuration", 100);
    private final ConfigValue.Int playerSlowTicks = honeyCfg.ticks("playerSlownessDuration", 50);
    /**
     * Range 0 to 255; the default of 1 applies Slowness II.
     */
    private final ConfigValue.Int slowAmplifier = honeyCfg.integer("slownessAmplifier", 1, 0, 255);
    /**
     * Honey drip particles fire every 1 to 200 ticks, 5 by default.
     */
    private final ConfigValue.Int dripInterval =
        honeyCfg.integer("dripInterval", 5, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Bool sealSound = cfg.section("feedback").bool("sealSound", true);

    /** Mobs whose cocoon footprint was found when the damage was computed, waiting for the hit to seal them. */
    private final Map<LivingEntity, BlockPos> planned = Collections.synchronizedMap(new WeakHashMap<>());

    public AmberDart() {
        super(DartTypes.AMBER);
        registerEffect(MobEffectCategory.HARMFUL, 0xF2A33A);
    }

    @Override
    public float impactDamage(final DartHit hit, final float damage) {
        final LivingEntity target = hit.target();
        // Any leftover plan for this target is dropped first, so an older plan is never used for a
        // hit that makes no plan of its own.
        planned.remove(target);
        // a weak, sealable mob with room for a cocoon takes no damage; the hit seals it instead
        if (target instanceof final Mob mob && isWeak(mob) && canSeal(mob)) {
            // The cocoon size is chosen from the mob's bounding box before the room search.
            final var size = AmberMob.Size.fit(mob.getBbWidth(), mob.getBbHeight());
            final BlockPos room = findRoom(hit.level(), mob, size, hit.shooter());
            if (room != null) {
                planned.put(target, room);
                // Zero damage keeps the weak mob alive, so onHitEntity can still seal it.
                return 0f;
            }
        }
        return damage;
    }

    /** True when the mob is already below the seal threshold - the fraction of its max health. */
    private boolean isWeak(final LivingEntity target) {
        // Example: max health 20 at fraction 0.3 gives a threshold of 6.0001, so a mob at exactly
        // 6 health counts as weak. The 1.0E-4 allows for float rounding.
        return target.getHealth() <= target.getMaxHealth() * sealBelow.d() + 1.0E-4;
    }

    @Override
    public void onHitEntity(final DartHit hit) {
        final LivingEntity target = hit.target();
        // The plan is always removed, even for dead targets and players, so no entry outlives the
        // hit.
        final BlockPos room = planned.remove(target);
        if (!target.isAlive()) {
            return;
        }
        // Players get the separate player duration, used as it is, without passing through
        // hit.duration.
        if (target instanceof Player) {
            honey(target, hit.shooter(), playerSlowTicks.i());
            return;
        }
        // Both checks run again because the mob may have changed since impactDamage. If sealing
        // fails, the hit falls through to honey.
        if (target instanceof final Mob mob && canSeal(mob) && isWeak(mob)
            && seal(hit.level(), mob, hit.shooter(), room)) {
            return;
        }
        // The honey lasts for the duration the hit derives from slownessDuration.
        honey(target, hit.shooter(), hit.duration(slowTicks.i()));
    }

    @Override
    public boolean sticks(final DartHit hit) {
        // A sealed mob has been discarded, so the dart does not stick to it.
        return hit.target().isAlive() && !hit.target().isRemoved();
    }

    /** True when this mob can be frozen into amber - living, non-boss, non-temporary, and either tagged
     *  capturable or, when allowed, from another mod. */
    public boolean canSeal(final Mob mob) {
        // Disabled sealing, bosses, temporary entities and dead mobs are turned away before the
        // tag is checked.
        if (!seals.on() || DartHit.isBoss(mob) || mob instanceof TemporaryEntity || !mob.isAlive()) {
            return false;
        }
        // The capturable tag also admits vanilla mobs. Without the tag, only mobs outside the
        // minecraft namespace qualify, and only when capturableModdedMobs is on.
        if (mob.is(FwipTags.AMBER_CAPTURABLE)) {
            return true;
        }
        return moddedMobs.on() && !"minecraft".equals(
            BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace());
    }

    private void honey(final LivingEntity target, @Nullable final Entity shooter, final int ticks) {
        // Both effects share one duration: the dart's own effect at level 0 and slowness at the
        // configured amplifier.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, slowAmplifier.i()), shooter);
        if (target.level() instanceof final ServerLevel level) {
            // Six honey particles burst at 70% of the target's height.
            level.sendParticles(ParticleTypes.DRIPPING_HONEY, target.getX(),
                target.getY() + target.getBbHeight() * 0.7, target.getZ(), 6,
                target.getBbWidth() * 0.35, target.getBbHeight() * 0.2, target.getBbWidth() * 0.35, 0.0);
        }
    }

    @Override
    public boolean effectTicksEvery(final int tickCount, final int amplifier) {
        // Example: an interval of 5 ticks at counts 0, 5 and 10. Math.max keeps the modulo divisor
        // at least 1.
        return tickCount % Math.max(1, dripInterval.i()) == 0;
    }

    @Override
    public void effectTick(final ServerLevel level, final LivingEntity target, final int amplifier) {
        // honey drips at random heights up the body
        level.sendParticles(ParticleTypes.DRIPPING_HONEY, target.getX(),
            target.getY() + target.getBbHeight() * (0.5 + 0.4 * FwipRandom.get(level).nextFloat()),
            target.getZ(), 1, target.getBbWidth() * 0.35, 0.05, target.getBbWidth() * 0.35, 0.0);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return ParticleTypes.DRIPPING_HONEY;
    }

    /** Freezes the mob into a fitting cocoon footprint around its position. */
    public boolean seal(final ServerLevel level, final Mob mob, @Nullable final Entity shooter) {
        // Without a plan, the room is always searched from scratch.
        return seal(level, mob, shooter, null);
    }

    /** Seals with an already-validated footprint; falls back to a fresh search when it no longer fits. */
    private boolean seal(final ServerLevel level, final Mob mob, @Nullable final Entity shooter,
                         @Nullable final BlockPos plannedRoom) {
        final var size = AmberMob.Size.fit(mob.getBbWidth(), mob.getBbHeight());
        // A planned room is used only if roomAt still accepts it; blocks placed since the impact
        // force a new search.
        final BlockPos master = plannedRoom != null && roomAt(level, plannedRoom, size, shooter)
            ? plannedRoom : findRoom(level, mob, size, shooter);
        if (master == null) {
            return false;
        }
        // The pose is captured before the dismount and leash changes.
        final var pose = AmberMob.Pose.of(mob);
        mob.ejectPassengers();
        mob.stopRiding();
        if (mob.isLeashed()) {
            mob.dropLeash();
        }
        // Hurt animation counters are cleared before the snapshot is saved, so the stored mob
        // carries none.
        mob.hurtTime = 0;
        mob.hurtDuration = 0;
        final CompoundTag respawn = Trap2Util.forRespawn(Trap2Util.save(mob));
        final AmberMob data = new AmberMob(TypedEntityData.of(mob.getType(), respawn), pose, size);

        // carve the whole footprint at once, then let the master own the data
        for (final BlockPos c : AmberCocoonBlock.cells(master, size)) {
            level.setBlock(c, COCOON.get().stateFor(size, master, c), Block.UPDATE_ALL);
        }
        // The mob is discarded only once its data is in the master block entity.
        if (level.getBlockEntity(master) instanceof final AmberCocoonBlockEntity be) {
            be.setData(data);
            // Sound and particles are centred on the cocoon floor, not on the mob.
            final Vec3 c = be.floorCentre();
            mob.discard();
            if (sealSound.on()) {
                level.playSound(null, c.x, c.y + 0.5, c.z, FwipSounds.AMBER_SEAL.get(), SoundSource.NEUTRAL,
                    1f, 0.95f + FwipRandom.get(level).nextFloat() * 0.1f);
            }
            final BlockState cs = level.getBlockState(master);
            // Block particles scale with the footprint: 16 × parts gives 16 for SMALL, 32 for TALL
            // and 128 for BIG (2*2*2).
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, cs),
                c.x, c.y + size.height * 0.5, c.z, 16 * size.parts(),
                size.width * 0.4, size.height * 0.4, size.width * 0.4, 0.05);
            level.sendParticles(ParticleTypes.FALLING_HONEY, c.x, c.y + size.height, c.z, 6,
                size.width * 0.3, 0.05, size.width * 0.3, 0.0);
            return true;
        }
        return false;
    }

    /**
     * Finds a footprint the cocoon can fill: the mob's own cell first, then the one above it, and for big
     * footprints the eight neighbours around it. Every cell must be loaded, inside the build height, free,
     * not recorded in the world change ledger and allowed by protection.
     */
    private @Nullable BlockPos findRoom(final ServerLevel level, final Mob mob, final AmberMob.Size size,
                                        @Nullable final Entity shooter) {
        final List<BlockPos> tries = new ArrayList<>();
        // The 0.01 nudge keeps a mob standing exactly on a block top inside the cell above the
        // floor. For BIG, subtracting 0.5 centres the 2x2 on the mob: x 10.3 gives floor(9.8) = 9,
        // covering 9 and 10, while x 10.7 gives 10, covering 10 and 11.
        final BlockPos base = size.width < 2
            ? BlockPos.containing(mob.getX(), mob.getY() + 0.01, mob.getZ())
            : BlockPos.containing(Mth.floor(mob.getX() - 0.5), mob.getY() + 0.01,
                Mth.floor(mob.getZ() - 0.5));
        tries.add(base);
        // The cell one block up is tried second, for mobs whose feet sit in a blocked cell.
        tries.add(base.above());
        // Only BIG footprints also try the eight horizontal neighbours of the base.
        if (size.width >= 2) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0) {
                        tries.add(base.offset(dx, 0, dz));
                    }
                }
            }
        }
        // The first candidate that fits, in list order, becomes the master.
        for (final BlockPos candidate : tries) {
            if (roomAt(level, candidate, size, shooter)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean roomAt(final ServerLevel level, final BlockPos master, final AmberMob.Size size,
                           @Nullable final Entity shooter) {
        final List<BlockPos> cells = AmberCocoonBlock.cells(master, size);
        for (final BlockPos c : cells) {
            // Unloaded or out-of-height cells reject the footprint at once.
            if (!level.isLoaded(c) || level.isOutsideBuildHeight(c)) {
                return false;
            }
            final BlockState state = level.getBlockState(c);
            // A cell must be air or replaceable, and not recorded in the world change ledger.
            if ((!state.isAir() && !state.canBeReplaced()) || WorldChangeLedger.isRecorded(level, c)) {
                return false;
            }
        }
        // Protection is asked only after every cell has passed the block checks, each time with
        // the exact state that would be placed there.
        for (final BlockPos c : cells) {
            if (!Protection.canPlace(level, c, COCOON.get().stateFor(size, master, c), shooter, Direction.UP)) {
                return false;
            }
        }
        return true;
    }

    public static ItemStack cocoonItem(final AmberMob amber) {
        // The returned stack holds the given data as its AMBER_MOB component.
        final ItemStack stack = new ItemStack(COCOON_ITEM.get());
        stack.set(AMBER_MOB.get(), amber);
        return stack;
    }

    /** The entity's custom or standard name, for tooltips. */
    public static Component mobName(final AmberMob amber) {
        final CompoundTag tag = amber.mob().copyTagWithoutId();
        // CustomName is decoded with the chat component codec; if it fails to parse, the entity
        // type's description is used.
        if (tag.contains("CustomName")) {
            final Optional<Component> parsed = ComponentSerialization.CODEC.parse(NbtOps.INSTANCE,
                tag.get("CustomName")).result();
            if (parsed.isPresent()) {
                return parsed.get();
            }
        }
        return amber.mob().type().getDescription();
    }

    @Override
    public int defaultDuration() {
        // The default duration is the configured honey slowness length.
        return slowTicks.i();
    }

    @Override
    public void applyEffect(final LivingEntity target, @Nullable final Entity shooter, final int duration,
                            final int stacks) {
        // The stack count is ignored; honey is applied once for the given duration.
        honey(target, shooter, duration);
    }

    @Override
    public void clearEffect(final LivingEntity target) {
        // removeEffect clears every slowness on the target, whatever its source.
        super.clearEffect(target);
        target.removeEffect(MobEffects.SLOWNESS);
    }
}
