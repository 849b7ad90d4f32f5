/*
 * Plants a spring block against the face a dart hits and launches living entities that enter it.
 * onHitBlock builds a one-item dart stack and calls plant, which places the block as a ledgered
 * world change and fills its block entity with owner, stack and drop flag. tickSpring ages each
 * spring and restores the ledger entry once it is used up or expired, while touch counts launches
 * on the same block entity. Launch speeds come from bisection over per-tick simulations of gravity
 * and 0.98 drag, and entity hits or triggers launch the target straight up instead.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Spring Dart: plants a spring at the stuck face. The spring is not solid: living entities
 *  walk into it and are launched away from the face. Launch speeds are solved against the same
 *  gravity and drag the game applies, so the configured height and distance are reached. */
public final class SpringDart extends DartBehavior {
    /**
     * Owner tag handed to the world-change ledger when a spring is placed.
     */
    public static final String OWNER = "fwip:spring_dart";

    /**
     * noCollision keeps the block from stopping movers, PushReaction.DESTROY lets pistons break
     * it, and noLootTable means breaking the block yields no block drop.
     */
    public static final RegistryEntry<Block, SpringBlock> SPRING = Reg.block("spring",
        SpringBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
            .noCollision().noOcclusion().strength(0.2F)
            .sound(SoundType.CHAIN).pushReaction(PushReaction.DESTROY).noLootTable());
    /**
     * The block entity type is valid only on the SPRING block.
     */
    public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<SpringBlockEntity>> SPRING_ENTITY
        = Reg.of(Registries.BLOCK_ENTITY_TYPE, "spring",
            () -> new BlockEntityType<>(SpringBlockEntity::new, Set.of(SPRING.get())));

    private final ConfigSpec.Builder springCfg = cfg.section("spring");
    private final ConfigValue.Int life = springCfg.ticks("duration", 600);
    private final ConfigValue.Dbl upHeight = springCfg.blocks("topFaceHeight", 3.0);
    private final ConfigValue.Dbl sideDistance = springCfg.blocks("sideFaceDistance", 5.0);
    private final ConfigValue.Dbl sideLift = springCfg.number("sideFaceLift", 0.35, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Int launches = springCfg.count("launchesPerSpring", 1, 1000);
    private final ConfigValue.Bool launchesPlayers = springCfg.bool("launchesPlayers", true);
    private final ConfigValue.Bool popsBack = springCfg.bool("unusedSpringsPopBack", true);
    private final ConfigValue.Int usedUpDelay = springCfg.ticks("usedUpDelay", 8);
    /**
     * Extra ticks added to the ledger lifetime on top of duration and usedUpDelay.
     */
    private final ConfigValue.Int ledgerMargin = springCfg.ticks("ledgerSafetyMargin", 200);
    private final ConfigValue.Dbl mobHeight = cfg.section("on_mob").blocks("onMobHeight", 3.0);
    private final ConfigValue.Bool boings = cfg.section("feedback").bool("boingSound", true);

    public SpringDart() { super(DartTypes.SPRING); }

    public static SpringDart get() { return (SpringDart) DartBehaviors.get(DartTypes.SPRING); }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        DartEntity dart = hit.dart();
        // Copies one item of the dart's original pickup stack; with no dart entity a fresh dart
        // item of this type is used instead.
        ItemStack stack = dart != null ? dart.getPickupItemStackOrigin().copyWithCount(1)
            : new ItemStack(FwipItems.dart(type));
        if (stack.isEmpty()) stack = new ItemStack(FwipItems.dart(type));
        if (hit.barbed() && !DartItem.isBarbed(stack)) DartItem.barb(stack);
        // A dart that could not be picked up, such as one with pickup disallowed, never pops an
        // item back out of its spring.
        boolean dropsItem = dart == null || dart.pickup == AbstractArrow.Pickup.ALLOWED;
        // A failed plant falls back to STICK, so the dart lodges in the block like an ordinary
        // dart.
        return plant(hit.level(), hit.adjacent(), hit.face(), hit.shooter(), stack, dropsItem) != null
            ? BlockOutcome.CONSUMED : BlockOutcome.STICK;
    }

    /** Places a spring at {@code pos} attached to {@code facing}; its block entity, or null if it did not plant. */
    @Nullable
    public SpringBlockEntity plant(ServerLevel level, BlockPos pos, Direction facing,
                              @Nullable Entity shooter, ItemStack stack, boolean dropsItem) {
        // The target cell must be free and the block behind it must sturdily support the attached
        // face.
        if (!Trap1Blocks.free(level, pos) || !Trap1Blocks.supported(level, pos, facing)) return null;
        BlockState s = SPRING.get().defaultBlockState().setValue(SpringBlock.FACING, facing);
        // With defaults the ledger lifetime is 600 + 8 + 200 = 808 ticks, longer than a spring
        // used on its last live tick needs (599 + 8 = 607).
        if (!Trap1Blocks.place(level, pos, s, OWNER, life.i() + usedUpDelay.i()
            + ledgerMargin.i(), shooter, facing)) return null;
        if (!(level.getBlockEntity(pos) instanceof SpringBlockEntity be)) return null;
        // Null owner when there is no shooter.
        be.owner = shooter != null ? shooter.getUUID() : null;
        be.stack = stack.copyWithCount(1);
        be.dropsItem = dropsItem;
        be.setChanged();
        Vec3 c = Vec3.atCenterOf(pos);
        // The planting boing uses pitch 1.8, while popBack uses a low 0.7.
        if (boings.on()) level.playSound(null, c.x, c.y, c.z, FwipSounds.SPRING_BOING.get(),
            SoundSource.BLOCKS, 0.4F, 1.8F);
        return be;
    }

    /** Per-tick update: removes a used-up spring after a short delay, or an expired one, popping the dart back when it never launched. */
    void tickSpring(ServerLevel level, BlockPos pos, BlockState state, SpringBlockEntity be) {
        // Age is incremented before any check, so a spring's first tick sees age 1.
        be.age++;
        if (be.used()) {
            // A used spring skips the expiry check and is removed usedUpDelay ticks after the
            // launch that used it up.
            if (be.age - be.usedAt >= usedUpDelay.i()) {
                Vec3 c = Vec3.atCenterOf(pos);
                level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 4, 0.1, 0.1, 0.1, 0.01);
                WorldChangeLedger.restore(level, pos);
            }
            return;
        }
        if (be.age >= life.i()) {
            // Only a spring with zero launches pops its dart back; popBack sends its own
            // particles, so the plain poof here is for the other case.
            if (be.launches == 0 && popsBack.on()) popBack(level, pos, be);
            else {
                Vec3 c = Vec3.atCenterOf(pos);
                level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 4, 0.1, 0.1, 0.1, 0.01);
            }
            // Restoring the ledger entry removes the spring from the world.
            WorldChangeLedger.restore(level, pos);
        }
    }

    /** A spring nobody used gives the dart back, with a low-pitched boing. */
    void popBack(ServerLevel level, BlockPos pos, SpringBlockEntity be) {
        Vec3 c = Vec3.atCenterOf(pos);
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 3, 0.1, 0.1, 0.1, 0.01);
        if (boings.on()) level.playSound(null, c.x, c.y, c.z, FwipSounds.SPRING_BOING.get(),
            SoundSource.BLOCKS, 0.4F, 0.7F);
        // Clearing the stack after spawning the item keeps a second call from dropping another
        // copy.
        if (be.dropsItem && !be.stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level, c.x, c.y, c.z, be.stack.copy());
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
            be.stack = ItemStack.EMPTY;
        }
    }

    /** A living entity inside the spring is launched, and the spring spends a use. */
    void touch(ServerLevel level, BlockPos pos, BlockState state, Entity entity) {
        // Only live, non-spectator living entities can set the spring off.
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isSpectator()) return;
        if (!(level.getBlockEntity(pos) instanceof SpringBlockEntity be) || be.used()) return;
        if (living instanceof Player && !launchesPlayers.on()) return;
        // After a launch the spring waits 10 ticks before it can launch again.
        if (be.launches > 0 && be.age - be.lastLaunch < 10) return;
        be.launches++;
        be.lastLaunch = be.age;
        // With launchesPerSpring 1 the first launch marks the spring used at once.
        if (be.launches >= launches.i()) be.usedAt = be.age;
        be.setChanged();
        Direction facing = state.getValue(SpringBlock.FACING);
        launchFromFace(living, facing);
        level.blockEvent(pos, state.getBlock(), 1, 0);
        Vec3 c = Vec3.atCenterOf(pos);
        // Pitch varies randomly between 0.95 and 1.05.
        if (boings.on()) level.playSound(null, c.x, c.y, c.z, FwipSounds.SPRING_BOING.get(),
            SoundSource.BLOCKS, 1.0F, 0.95F + FwipRandom.get(level).nextFloat() * 0.1F);
    }

    /** Launch away from the planted face: straight up to the configured height from the top face,
     *  out to the configured distance from a side face. */
    public void launchFromFace(LivingEntity e, Direction facing) {
        // The entity's own per-tick gravity feeds both speed solvers.
        double g = e.getGravity();
        switch (facing) {
            case UP -> launch(e, new Vec3(0, verticalSpeed(upHeight.d(), g), 0));
            // On the underside the entity is pushed straight down at the side-face speed.
            case DOWN -> launch(e, new Vec3(0, -sideSpeed(sideDistance.d(), sideLift.d(), g), 0));
            default -> {
                double h = sideSpeed(sideDistance.d(), sideLift.d(), g);
                // The face normal gives the horizontal direction; its y is zero for side faces.
                Vec3 n = Vec3.atLowerCornerOf(facing.getUnitVec3i());
                // The vertical part is the raw sideLift value, not a solved speed.
                launch(e, new Vec3(n.x * h, sideLift.d(), n.z * h));
            }
        }
    }

    public static void launch(LivingEntity e, Vec3 v) {
        e.setDeltaMovement(v);
        e.setOnGround(false);
        // Resetting fall distance drops any fall built up before the launch.
        e.resetFallDistance();
        // Both sync flags are set so the new velocity is sent out.
        e.syncVelocity = true;
        e.needsSync = true;
    }

    /** The launch speed whose simulated apex (drag included) equals {@code height}. */
    public static double verticalSpeed(double height, double g) {
        if (height <= 0) return 0;
        // Bisection on [0, 8]: after 50 halvings the gap is 8/2^50, and returning hi gives a speed
        // whose peak is at least the height when one below 8 exists.
        double lo = 0, hi = 8;
        for (int i = 0; i < 50; i++) {
            double mid = (lo + hi) * 0.5;
            if (peak(mid, g) < height) lo = mid; else hi = mid;
        }
        return hi;
    }

    /**
     * Each tick adds velocity to y, then velocity becomes (vy - g) * 0.98; with v = 1 and g =
     * 0.08, y goes 1, then 1.9016 as vy becomes 0.9016.
     */
    static double peak(double v, double g) {
        double y = 0, vy = v, max = 0;
        // The loop ends once vy stops being positive or after 600 ticks.
        for (int i = 0; i < 600 && vy > 0; i++) {
            y += vy;
            vy = (vy - g) * 0.98;
            max = Math.max(max, y);
        }
        return max;
    }

    /** The horizontal speed whose simulated flight off the side face travels {@code distance}. */
    public static double sideSpeed(double distance, double lift, double g) {
        if (distance <= 0) return 0;
        // Same bisection as verticalSpeed, with travel in place of peak.
        double lo = 0, hi = 8;
        for (int i = 0; i < 50; i++) {
            double mid = (lo + hi) * 0.5;
            if (travel(mid, lift, g) < distance) lo = mid; else hi = mid;
        }
        return hi;
    }

    static double travel(double h, double lift, double g) {
        // With zero lift the entity starts on the ground and never enters the air branch.
        double x = 0, vx = h, y = 0, vy = lift;
        boolean air = lift > 0;
        for (int i = 0; i < 1200 && vx > 0.0001; i++) {
            x += vx;
            if (air) {
                y += vy;
                vy = (vy - g) * 0.98;
                // Landing clamps y to 0; the landing tick still uses air drag and ground friction
                // starts on the next tick.
                if (y <= 0) { y = 0; air = false; }
                vx *= 0.91;
            } else vx *= 0.546;
        }
        return x;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // A hit mob keeps 20% of its horizontal motion and is sent up to the on_mob height.
        launch(t, new Vec3(t.getDeltaMovement().x * 0.2, verticalSpeed(mobHeight.d(), t.getGravity()),
            t.getDeltaMovement().z * 0.2));
        if (boings.on()) hit.level().playSound(null, t.getX(), t.getY(), t.getZ(),
            FwipSounds.SPRING_BOING.get(), SoundSource.NEUTRAL, 1.0F,
            0.95F + hit.random().nextFloat() * 0.1F);
        // The particle spread scales with the target's bounding-box width.
        hit.level().sendParticles(ParticleTypes.CLOUD, t.getX(), t.getY() + 0.1, t.getZ(), 4,
            t.getBbWidth() * 0.3, 0.02, t.getBbWidth() * 0.3, 0.02);
    }

    @Override
    public boolean trigger(LivingEntity target) {
        // Unlike onHitEntity this launch is purely vertical, and it always reports success.
        launch(target, new Vec3(0, verticalSpeed(mobHeight.d(), target.getGravity()), 0));
        return true;
    }
}
