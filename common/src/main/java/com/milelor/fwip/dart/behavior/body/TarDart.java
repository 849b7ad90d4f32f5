/*
 * Tar dart behavior: a mob hit by the dart gets a TarState holding the shooter's UUID plus a
 * harmful effect, and while the effect runs each tick emits drip particles and stamps a tar print
 * on each new block its feet enter. A block hit instead finds a nearby floor and lays or re-dates
 * splat prints in a square around it. Every placement passes Protection.canPlace and goes through
 * WorldChangeLedger with a printTicks expiry. The lastPrint map is shared by apply, effectTick,
 * effectEnded and the entity-leave hook, and each of them can clear a mob's entry. Config values
 * are read when used, so changes take effect on the next call.
 */
package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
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
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import org.jspecify.annotations.Nullable;

/**
 * Tar Dart — coats the impact area with tar prints, and a tarred mob leaves prints where it walks.
 */
public final class TarDart extends DartBehavior {
    /**
     * Owner tag passed to WorldChangeLedger.place for every print this class lays or re-stamps.
     */
    public static final String OWNER = "fwip:tar_dart";
    /**
     * Key for TarState in DartDataManager and for its codec registration.
     */
    public static final String STATE_ID = "fwip:tar";

    /**
     * Prints have no collision, break instantly, are destroyed when pushed and drop nothing.
     */
    public static final RegistryEntry<Block, TarPrintBlock> TAR_PRINT = Reg.block("tar_print",
            TarPrintBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).noCollision().instabreak()
                    .sound(SoundType.HONEY_BLOCK).pushReaction(PushReaction.DESTROY).noLootTable());

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> TAR_DRIP =
            FwipParticles.simple("tar_drip");

    // The print is chosen from entity type tags.
    public static final TagKey<EntityType<?>> BOOT_PRINTS = tag("boot");
    public static final TagKey<EntityType<?>> PAW_PRINTS = tag("paw");
    public static final TagKey<EntityType<?>> HOOF_PRINTS = tag("hoof");
    public static final TagKey<EntityType<?>> CLAW_PRINTS = tag("claw");

    /**
     * Mob effect length in ticks, 300 by default, and whether a tarred mob leaves prints.
     */
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 300);
    private final ConfigValue.Bool leavesPrints = onMob.bool("leavesPrints", true);

    private final ConfigSpec.Builder prints = cfg.section("prints");
    /**
     * Expiry in ticks given to each print placed, re-stamped or re-dated, 200 by default.
     */
    private final ConfigValue.Int printTicks = prints.ticks("printDuration", 200);
    /**
     * These four settings are read only through the package-private accessors at the end of the
     * class.
     */
    private final ConfigValue.Int slownessAmplifier = prints.integer("slownessAmplifier", 1, 0, 255);
    private final ConfigValue.Int slowAfter = prints.ticks("slownessAfterTicks", 20);
    private final ConfigValue.Dbl standHeight = prints.blocks("standHeight", 3D / 16D);
    private final ConfigValue.Bool slowsTarget = prints.bool("slowsTheTarget", false);

    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    private final ConfigValue.Bool patch = onBlock.bool("patchOnBlock", true);
    /**
     * Half-width of the patch: 0 gives one column, the default 1 gives a 3 by 3 square of 9
     * columns, the maximum 8 gives 17 by 17.
     */
    private final ConfigValue.Int patchRadius = onBlock.integer("patchRadius", 1, 0, 8);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    /**
     * Ticks between drip particles on a tarred mob, 1 to 200.
     */
    private final ConfigValue.Int dripInterval = fx.integer("dripParticleInterval", 6, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Bool splatSound = fx.bool("splatSound", true);

    /** Shooter survives save/load. */
    public record TarState(Optional<UUID> shooter) implements DartState {
        /**
         * The shooter is an optional field, so a saved state without one decodes to an empty
         * Optional.
         */
        public static final MapCodec<TarState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(TarState::shooter)
        ).apply(i, TarState::new));

        @Override
        public String stateId() {
            return STATE_ID;
        }
    }

    // Where each mob last printed, so it does not paint one print per tick.
    private final Map<LivingEntity, BlockPos> lastPrint = new IdentityHashMap<>();

    /**
     * Registers the effect colour and the state codec, and drops a leaving entity from lastPrint
     * so the identity map does not keep it.
     */
    public TarDart() {
        super(DartTypes.TAR);
        registerEffect(MobEffectCategory.HARMFUL, 0x1B1611);
        DartStates.register(STATE_ID, TarState.CODEC);

        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity l) {
                lastPrint.remove(l);
            }
        });
    }

    private static TagKey<EntityType<?>> tag(String kind) {
        return TagKey.create(Registries.ENTITY_TYPE,
                Fwip.id("tar_prints/" + kind));
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    /**
     * The stack count is ignored; the effect always has amplifier 0.
     */
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        apply(target, shooter, ticks);
    }

    /**
     * Removes the stored shooter too, so a later print cannot be credited to an old shooter.
     */
    @Override
    public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        DartDataManager.removeState(target, STATE_ID);
    }

    /**
     * Dead targets get neither the effect nor the splat.
     */
    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) {
            return;
        }
        apply(t, hit.shooter(), hit.duration(duration.i()));
        // Splat at half the target's height with 10 particles.
        splat(hit.level(), t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 10);
    }

    private void apply(LivingEntity t, @Nullable Entity shooter, int ticks) {
        // Replaces any earlier state; a null shooter is stored as an empty Optional.
        DartDataManager.putState(t, new TarState(Optional.ofNullable(shooter).map(Entity::getUUID)));
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        // Forgetting the last print lets the next tick print even if the mob has not moved.
        lastPrint.remove(t);
    }

    // ---- the surface ----

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // With patching off, the dart sticks and the block is untouched.
        if (!patch.on()) {
            return BlockOutcome.STICK;
        }
        ServerLevel level = hit.level();
        // A ceiling hit searches up to 12 blocks down from the adjacent position for the floor,
        // other hits up to 4.
        BlockPos centre = floorNear(level, hit.adjacent(), hit.isCeiling() ? 12 : 4);
        if (centre == null) {
            return BlockOutcome.STICK; // no surface to land on
        }
        RandomSource r = hit.random();
        int placed = 0;
        // Patch a square of floor around the centre.
        int rad = patchRadius.i();
        // Each column tries heights 0, +1, then -1, and its first usable height ends the search,
        // so a column gets at most one print.
        for (int dx = -rad; dx <= rad; dx++) {
            for (int dz = -rad; dz <= rad; dz++) {
                BlockPos col = centre.offset(dx, 0, dz);
                // Find this column's floor: it can step up or down a block across uneven ground.
                for (int dy : new int[] {0, 1, -1}) {
                    BlockPos p = col.above(dy);
                    if (canPrintAt(level, p)) {
                        BlockState s = TAR_PRINT.get().defaultBlockState()
                                .setValue(TarPrintBlock.PRINT, TarPrintBlock.Print.SPLAT)
                                .setValue(TarPrintBlock.FACING, Direction.from2DDataValue(r.nextInt(4)));
                        // A placement refused by protection or the ledger still ends the column
                        // without counting.
                        if (place(level, p, s, hit.shooter())) {
                            placed++;
                        }
                        break;
                    }
                    // An existing print gets re-dated instead of stacked.
                    if (level.getBlockState(p).is(TAR_PRINT.get())) {
                        // Restarts the existing print's expiry at printTicks.
                        WorldChangeLedger.setExpiry(level, p, printTicks.i());
                        placed++;
                        break;
                    }
                }
            }
        }
        // The splat plays at the hit point even when nothing was placed.
        splat(level, hit.location().x, hit.location().y, hit.location().z, 16);
        // Consumed once any print was laid or re-dated.
        return placed > 0 ? BlockOutcome.CONSUMED : BlockOutcome.STICK;
    }

    /** The floor under {@code start}, looking down. Null when the surface is not something tar can sit on. */
    private @Nullable BlockPos floorNear(ServerLevel level, BlockPos start, int depth) {
        // Checks depth + 1 positions going down, from start itself to depth blocks below it, and
        // returns an immutable copy because p is mutated.
        BlockPos.MutableBlockPos p = start.mutable();
        for (int i = 0; i <= depth; i++) {
            // An existing print also counts as the floor, so the patch can re-date it.
            if (canPrintAt(level, p) || level.getBlockState(p).is(TAR_PRINT.get())) {
                return p.immutable();
            }
            // A solid block at start is passed over once; a solid block lower down ends the search
            // with null.
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty() && i > 0) {
                // Solid ground with nothing above it: tar pools on its surface, not inside it.
                break;
            }
            p.move(Direction.DOWN);
        }
        return null;
    }

    /**
     * The sound is optional and its pitch random between 0.85 and 1.15; n particles are always
     * sent.
     */
    private void splat(ServerLevel level, double x, double y, double z, int n) {
        if (splatSound.on()) {
            level.playSound(null, x, y, z, FwipSounds.TAR_SPLAT.get(), SoundSource.NEUTRAL, 0.9F,
                    0.85F + FwipRandom.get(level).nextFloat() * 0.3F);
        }
        level.sendParticles(TAR_DRIP.get(), x, y, z, n, 0.3D, 0.2D, 0.3D, 0.02D);
    }

    // ---- the mob ----

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return TAR_DRIP.get();
    }

    /**
     * Runs effectTick every tick; the drip interval and the one-print-per-block rule are applied
     * inside it.
     */
    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return true;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // With interval 6, drips appear when the mob's tickCount is 0, 6, 12 and so on; Math.max
        // keeps the modulus at least 1.
        if (e.tickCount % Math.max(1, dripInterval.i()) == 0) {
            level.sendParticles(TAR_DRIP.get(), e.getX(), e.getY() + e.getBbHeight() * 0.4, e.getZ(),
                    1, e.getBbWidth() * 0.3, e.getBbHeight() * 0.2, e.getBbWidth() * 0.3, 0D);
        }
        // No print when prints are disabled or the mob is airborne, in water or lava, riding, or a
        // spectator.
        if (!leavesPrints.on() || !e.onGround() || e.isInWater() || e.isInLava()
                || e.isPassenger() || e.isSpectator()) {
            return;
        }
        // One print per block travelled, not one per tick.
        BlockPos feet = BlockPos.containing(e.getX(), e.getY() + 0.01D, e.getZ());
        if (feet.equals(lastPrint.get(e))) {
            return;
        }
        // Recorded before any placement is tried, so a blocked placement is not retried until the
        // mob enters another block.
        lastPrint.put(e, feet);

        // An existing print is re-stamped with this mob's facing and print.
        if (level.getBlockState(feet).is(TAR_PRINT.get())) {
            // Starts from the print's current state, changing only facing and print kind.
            BlockState s = level.getBlockState(feet)
                    .setValue(TarPrintBlock.FACING, e.getDirection())
                    .setValue(TarPrintBlock.PRINT, printFor(e));
            if (Protection.canPlace(level, feet, s, shooter(level, e), Direction.UP)) {
                // Re-stamping also restarts the expiry at printTicks.
                WorldChangeLedger.place(level, feet, s, OWNER, printTicks.i());
            }
            return;
        }
        if (!canPrintAt(level, feet)) {
            return;
        }
        BlockState s = TAR_PRINT.get().defaultBlockState()
                .setValue(TarPrintBlock.FACING, e.getDirection())
                .setValue(TarPrintBlock.PRINT, printFor(e));
        place(level, feet, s, shooter(level, e));
    }

    /**
     * Clears both the last print and the stored shooter.
     */
    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        lastPrint.remove(e);
        DartDataManager.removeState(e, STATE_ID);
    }

    /**
     * Looks up the stored UUID among this level's entities, then among the server's online
     * players; returns null if there is no state, no UUID or no match.
     */
    private @Nullable Entity shooter(ServerLevel level, LivingEntity e) {
        TarState st = DartDataManager.state(e, STATE_ID, TarState.class);
        if (st == null || st.shooter().isEmpty()) {
            return null;
        }
        Entity s = level.getEntity(st.shooter().get());
        if (s == null) {
            s = level.getServer().getPlayerList().getPlayer(st.shooter().get());
        }
        return s;
    }

    /**
     * False for unloaded or out-of-height positions, blocks that are neither air nor replaceable,
     * fluids and existing prints; otherwise TarPrintBlock.canHoldPrint decides.
     */
    public static boolean canPrintAt(ServerLevel level, BlockPos p) {
        if (!level.isLoaded(p) || level.isOutsideBuildHeight(p)) {
            return false;
        }
        BlockState here = level.getBlockState(p);
        // An existing tar print is re-dated instead, by the caller; any other solid block wins.
        if (!(here.isAir() || here.canBeReplaced()) || !here.getFluidState().isEmpty()
                || here.is(TAR_PRINT.get())) {
            return false;
        }
        return TarPrintBlock.canHoldPrint(level, p);
    }

    /**
     * Returns false when protection refuses the shooter, otherwise the ledger's result.
     */
    private boolean place(ServerLevel level, BlockPos p, BlockState s, @Nullable Entity shooter) {
        if (!Protection.canPlace(level, p, s, shooter, Direction.UP)) {
            return false;
        }
        return WorldChangeLedger.place(level, p, s, OWNER, printTicks.i());
    }

    /**
     * Tags are tested in the order boot, paw, hoof, claw, so an entity in both the boot and paw
     * tags gets a boot print; an untagged one gets a splat.
     */
    public static TarPrintBlock.Print printFor(LivingEntity e) {
        if (e.is(BOOT_PRINTS)) {
            return TarPrintBlock.Print.BOOT;
        }
        if (e.is(PAW_PRINTS)) {
            return TarPrintBlock.Print.PAW;
        }
        if (e.is(HOOF_PRINTS)) {
            return TarPrintBlock.Print.HOOF;
        }
        if (e.is(CLAW_PRINTS)) {
            return TarPrintBlock.Print.CLAW;
        }
        return TarPrintBlock.Print.SPLAT;
    }

    /**
     * Package-private accessors that read the current config value on each call.
     */
    int slowAfterTicks() {
        return slowAfter.i();
    }

    int slownessAmplifier() {
        return slownessAmplifier.i();
    }

    boolean slowsTarget() {
        return slowsTarget.on();
    }

    double standHeight() {
        return standHeight.d();
    }

    public int printTicks() {
        return printTicks.i();
    }
}
