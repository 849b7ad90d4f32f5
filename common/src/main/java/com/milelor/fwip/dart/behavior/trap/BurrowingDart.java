/*
 * Turns a dart hit on the top face of a suitable block into a BurrowedDartEntity trap, and
 * provides the settings that entity reads. onHitBlock checks the hit, builds a one-item stack
 * (barbed when the hit was), snaps the new entity onto the block top, calls setup before adding it
 * to the level, and returns CONSUMED only once the entity is added; every failure returns STICK.
 * The burrow, eruption and feedback config values are read through accessors that the entity calls
 * as it ticks, and velocityForHeight gives the eruption's launch speed.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Burrowing dart: on hitting the top of a dirt-like block (mineable with shovel), it burrows in and turns the
 * impact into a ground trap. After a short "digging" phase, a {@link BurrowedDartEntity} waits underground and
 * erupts when a hostile mob comes into range, damaging it and launching it upward.
 */
public final class BurrowingDart extends DartBehavior
{
    /**
     * A flat 0.4 by 0.1 entity with no loot table, a client tracking range of 8 and an update
     * interval of 20 ticks.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<BurrowedDartEntity>> BURROWED =
        Reg.keyed(Registries.ENTITY_TYPE, "burrowed_dart",
            key -> EntityType.Builder.of(BurrowedDartEntity::new, MobCategory.MISC)
                .noLootTable().sized(0.4F, 0.1F).clientTrackingRange(8).updateInterval(20)
                .build(key));

    private final ConfigSpec.Builder burrowCfg = cfg.section("burrow");
    private final ConfigValue.Bool burrows = burrowCfg.bool("burrows", true);
    private final ConfigValue.Bool anyBlock = burrowCfg.bool("burrowsInAnyBlock", false);
    /**
     * Default of 600 ticks, which is 30 seconds at 20 ticks per second; this becomes the trap's
     * starting timer.
     */
    private final ConfigValue.Int wait = burrowCfg.ticks("waitTicks", 600);
    /**
     * Dig ticks are bounded to 1–100 and the check interval to 1–40.
     */
    private final ConfigValue.Int dig = burrowCfg.integer("digTicks", 10, 1, 100, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int check = burrowCfg.integer("checkInterval", 2, 1, 40, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder eruptCfg = cfg.section("eruption");
    private final ConfigValue.Dbl range = eruptCfg.blocks("triggerRange", 1.5D);
    private final ConfigValue.Dbl damage = eruptCfg.health("eruptionDamage", 4.0D);
    private final ConfigValue.Dbl launch = eruptCfg.blocks("launchHeight", 1.0D);

    private final ConfigValue.Bool sounds = cfg.section("feedback").bool("digSounds", true);

    public BurrowingDart() { super(DartTypes.BURROWING); }

    // ---------- impact ----------

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit)
    {
        // STICK leaves the dart to stick as usual: burrowing disabled, any face but the top, or a
        // block canHold rejects.
        if (!burrows.on() || hit.face() != Direction.UP || !canHold(hit.level(), hit.pos(), hit.state()))
            return BlockOutcome.STICK;

        var level = hit.level();
        var dart = BURROWED.get().create(level, EntitySpawnReason.TRIGGERED);
        if (dart == null) return BlockOutcome.STICK;

        // Takes one item from the projectile's pickup stack, or a plain dart of this type when
        // there is no projectile or its stack is empty.
        var stack = hit.dart() != null ? hit.dart().getPickupItemStackOrigin().copyWithCount(1) : new ItemStack(FwipItems.dart(type));
        if (stack.isEmpty()) stack = new ItemStack(FwipItems.dart(type));
        if (hit.barbed() && !DartItem.isBarbed(stack)) DartItem.barb(stack);

        var at = hit.location();
        // Never sit below the top of the hit block's shape.
        double top = hit.pos().getY() + hit.state().getShape(level, hit.pos()).max(Direction.Axis.Y);
        // A shot moving along +Z gives yaw 0 and one along +X gives -90; a near-vertical shot gets
        // 0.
        float yaw = hit.dir().horizontalDistanceSqr() < 1.0E-6 ? 0F : (float) Math.toDegrees(Math.atan2(-hit.dir().x, hit.dir().z));
        dart.snapTo(at.x, Math.max(at.y, top), at.z, yaw, 0F);
        // Setup has to come before addFreshEntity so the stack, time and timer exist when the
        // entity first ticks or saves.
        dart.setup(stack, hit.shooter(), wait.i());

        // If the level refuses the entity, the dart falls back to sticking normally.
        if (!level.addFreshEntity(dart)) return BlockOutcome.STICK;

        if (sounds.on()) level.playSound(null, at.x, at.y, at.z, FwipSounds.BURROW_DIG.get(), SoundSource.NEUTRAL, 1F, 0.9F + hit.random().nextFloat() * 0.2F);
        dart.digPuff(level, 10);
        return BlockOutcome.CONSUMED;
    }

    /** Initial upward velocity that reaches {@code height} blocks, found by simulating gravity and drag. */
    public static double velocityForHeight(double height, double gravity)
    {
        // A zero or negative height needs no launch.
        if (height <= 0) return 0;
        // Bisects speeds between 0 and 3 over 40 rounds. Each trial adds the speed to y and then
        // applies gravity and 0.98 drag, until the speed stops being positive or 200 steps pass.
        // hi is the lowest tested speed that reaches the height, so the result rounds up, and
        // heights beyond speed 3 get about 3.
        double lo = 0, hi = 3;
        for (int i = 0; i < 40; i++)
        {
            double v0 = (lo + hi) / 2, y = 0, v = v0;
            int steps = 0;
            while (steps++ < 200 && v > 0)
            {
                y += v;
                v = (v - gravity) * 0.98D;
            }
            if (y < height) lo = v0; else hi = v0;
        }
        // For height 1.0 and gravity 0.08, a speed of 0.36 peaks near 0.96 and 0.37 near 1.01, so
        // the result lies between them.
        return hi;
    }

    // ---------- config accessors ----------

    public boolean canHold(Level level, BlockPos pos, BlockState state)
    {
        // The same test decides placement and the trap's periodic soil check; with
        // burrowsInAnyBlock on, any block with a non-empty collision shape qualifies.
        return state.is(BlockTags.MINEABLE_WITH_SHOVEL) || (anyBlock.on() && !state.getCollisionShape(level, pos).isEmpty());
    }

    /**
     * These accessors read config on each call, so a changed value reaches traps already in the
     * ground on their next tick.
     */
    public boolean sounds() { return sounds.on(); }

    public int digTicks() { return dig.i(); }

    public int checkInterval() { return check.i(); }

    public double triggerRange() { return range.d(); }

    public double eruptDamage() { return damage.d(); }

    public double launchHeight() { return launch.d(); }

    public int waitTicks() { return wait.i(); }
}
