/*
 * Runs a buried trap that holds one dart stack, records the game time it was placed, and counts
 * down a wait timer on every server tick. tick() drives the whole path: it reads its settings from
 * the registered BurrowingDart behavior, resurfaces when the timer ends or when the block below
 * stops qualifying, puffs soil during the dig phase, then periodically scans for the nearest
 * hostile mob and erupts on it. setup() has to run before the entity joins the level, because it
 * supplies the stack, placement time, shooter and timer. Eruption and resurfacing both end in
 * discard(), and the stack and placement time are synced entity data while the timer and shooter
 * are only saved.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.item.DartAmmoItem;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A burrowing dart buried in the ground, waiting for a hostile mob to come close and trigger the eruption.
 * If the soil underneath is broken or the wait timer expires, the dart simply pops loose as item.
 */
public class BurrowedDartEntity extends Entity implements TemporaryEntity
{
    /**
     * Empty until setup() or a load fills it; dropDart hands out a plain burrowing dart when it is
     * still empty.
     */
    private static final EntityDataAccessor<ItemStack> DATA_DART = SynchedEntityData.defineId(BurrowedDartEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Game time rather than tickCount, so the dig phase measured in tick() keeps its progress
     * across a save and reload.
     */
    private static final EntityDataAccessor<Long> DATA_BURROWED_AT = SynchedEntityData.defineId(BurrowedDartEntity.class, EntityDataSerializers.LONG);

    /**
     * Decremented once per server tick, and also reported as the entity's lifetime.
     */
    private int waitLeft;
    /**
     * Only the UUID is kept; shooterEntity resolves it at eruption time, and a shooter that cannot
     * be found simply gives no owner.
     */
    private @Nullable UUID shooter;

    public BurrowedDartEntity(EntityType<? extends BurrowedDartEntity> type, Level level)
    {
        super(type, level);
        // No physics and no gravity keep the entity exactly where onHitBlock snapped it.
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        builder.define(DATA_DART, ItemStack.EMPTY);
        builder.define(DATA_BURROWED_AT, 0L);
    }

    /** Set up right after construction, before the entity is added to the level. */
    public void setup(ItemStack dart, @Nullable Entity shooter, int waitTicks)
    {
        // A one-item copy, so the count and later changes to the caller's stack do not reach the
        // trap.
        entityData.set(DATA_DART, dart.copyWithCount(1));
        entityData.set(DATA_BURROWED_AT, level().getGameTime());
        this.shooter = shooter == null ? null : shooter.getUUID();
        this.waitLeft = waitTicks;
    }

    public ItemStack dartStack() { return entityData.get(DATA_DART); }

    public DartType dartType()
    {
        var stack = dartStack();
        // Falls back to BURROWING when the stack is not dart ammo, for example an empty stack
        // loaded from a save with no dart key.
        return stack.getItem() instanceof DartAmmoItem ammo ? ammo.dartType(stack) : DartTypes.BURROWING;
    }

    public boolean barbed() { return DartItem.isBarbed(dartStack()); }

    public long burrowedAt() { return entityData.get(DATA_BURROWED_AT); }

    public @Nullable UUID shooterId() { return shooter; }

    public int waitLeft() { return waitLeft; }

    @Override
    public int lifetime() { return waitLeft; }

    @Override
    public void tick()
    {
        super.tick();
        // Clients only run the base tick; every trap decision happens on the server.
        if (!(level() instanceof ServerLevel level)) return;

        BurrowingDart behavior = DartBehaviors.get(DartTypes.BURROWING) instanceof BurrowingDart burrowing ? burrowing : null;
        // Without a BurrowingDart behavior the trap removes itself and drops nothing.
        if (behavior == null) { discard(); return; }

        // Pre-decrement, so a wait of 600 resurfaces on the 600th server tick, and a loaded wait
        // of 0 resurfaces on the very next tick.
        if (--waitLeft <= 0) { resurface(level); return; }
        // Buried in soft ground: if the soil is broken out from under it the dart just falls loose as item.
        if (tickCount % 20 == 0 && !soilIntact(level)) { resurface(level); return; }

        // With digTicks 10 and placement at game time 1000, ticks up to 1009 only puff soil and
        // the first trigger scan can happen at 1010.
        if (level.getGameTime() - burrowedAt() < behavior.digTicks())
        {
            if (tickCount % 2 == 0) digPuff(level, 2);
            return; // still "digging"
        }

        // Periodic trigger scan for the nearest hostile mob in range.
        if (tickCount % Math.max(1, behavior.checkInterval()) != 0) return;
        // With checkInterval 2 the scan runs on even tickCount values; the Math.max above keeps an
        // interval of 0 from dividing by zero.
        var victim = findTarget(level, behavior.triggerRange());
        if (victim != null) erupt(level, behavior, victim);
    }

    // ---------- trigger ----------

    private boolean soilIntact(ServerLevel level)
    {
        // Samples the block just under the entity's base, the same position soilState uses for
        // particles.
        var soilPos = BlockPos.containing(getX(), getY() - 0.05D, getZ());
        var state = level.getBlockState(soilPos);
        // Uses the placement rule, so with burrowsInAnyBlock on any colliding block keeps holding
        // the dart; with no BurrowingDart behavior only the shovel tag counts.
        return DartBehaviors.get(DartTypes.BURROWING) instanceof BurrowingDart behavior
            ? behavior.canHold(level, soilPos, state)
            : state.is(BlockTags.MINEABLE_WITH_SHOVEL);
    }

    /**
     * Nearest hostile mob in trigger range: XZ within {@code range}, feet within the range-tall column above
     * the dart.
     */
    private @Nullable Mob findTarget(ServerLevel level, double range)
    {
        var self = position();
        // For range 1.5 and a dart at (0, 64, 0), the box runs from (-1.5, 63.5, -1.5) to (1.5,
        // 65.5, 1.5).
        var box = new AABB(self.x - range, self.y - 0.5D, self.z - range, self.x + range, self.y + range, self.z + range);

        Mob best = null;
        double bestD = Double.MAX_VALUE;
        for (var mob : level.getEntitiesOfClass(Mob.class, box, Trap2Util::isHostileTarget))
        {
            var bb = mob.getBoundingBox();
            // A mob whose body overlaps the box but whose feet lie outside the column is skipped.
            if (bb.minY < self.y - 0.5D || bb.minY > self.y + range) continue;
            // Closest point of the entity's AABB in the tracking box's XZ frame
            double cx = Math.clamp(self.x, bb.minX, bb.maxX);
            double cz = Math.clamp(self.z, bb.minZ, bb.maxZ);
            double dx = cx - self.x, dz = cz - self.z, dy = bb.minY - self.y;
            // Only height above the dart adds to the distance. A mob spanning x 1.0 to 2.0 across
            // z 0, feet at 64.5, gives d = 1.0 + 0.25 = 1.25, within 2.25 for range 1.5.
            double d = dx * dx + Math.max(0, dy) * Math.max(0, dy) + dz * dz;
            // Strict comparison keeps the first mob found among equally close ones.
            if (d <= range * range && d < bestD) { bestD = d; best = mob; }
        }
        return best;
    }

    private void erupt(ServerLevel level, BurrowingDart behavior, Mob victim)
    {
        // When the shooter cannot be resolved, the trap itself becomes the damage source's owner.
        var owner = shooterEntity(level);
        var burst = soilState(level);
        var damageSource = FwipDamageTypes.source(level, FwipDamageTypes.ERUPTION, this, owner != null ? owner : this);
        float dmg = (float) (behavior.eruptDamage() + (barbed() ? CoreValues.Barbed.DAMAGE_BONUS.d() : 0));

        // A false result, such as against an invulnerable mob, leads to the third branch, where
        // the dart drops at the burrow.
        boolean hit = victim.hurtServer(level, damageSource, dmg);
        var up = new Vec3(0, 1, 0);

        if (hit && victim.isAlive())
        {
            // Launch speed comes from the configured height and the victim's own gravity; a faster
            // upward motion is kept, and horizontal motion is halved.
            double vy = BurrowingDart.velocityForHeight(behavior.launchHeight(), victim.getGravity());
            victim.setDeltaMovement(victim.getDeltaMovement().x * 0.5, Math.max(victim.getDeltaMovement().y, vy), victim.getDeltaMovement().z * 0.5);
            if (owner instanceof LivingEntity living) living.setLastHurtMob(victim);

            // The stuck point sits 30% of the mob's height above its feet, at most 0.3, so a
            // 0.5-tall mob gets 0.15 and a 1.95-tall one gets 0.3.
            var at = new Vec3(victim.getX(), victim.getBoundingBox().minY + Math.min(0.3D, victim.getBbHeight() * 0.3D), victim.getZ());
            StuckDarts.add(victim, dartType(), barbed(), at, up, owner);
        }
        else if (hit)
        {
            // Killed by the eruption: the dart may drop at the victim's feet
            double chance = barbed() ? CoreValues.Stuck.DEATH_DROP_CHANCE_BARBED.d() : CoreValues.Stuck.DEATH_DROP_CHANCE.d();
            // On a failed roll the dart is lost with the dead mob.
            if (FwipRandom.get(level).nextDouble() < chance) dropDart(level, victim.position().add(0, 0.2D, 0));
        }
        else
        {
            dropDart(level, position().add(0, 0.2D, 0)); // not hurt: the dart drops at the burrow
        }

        // The burst particles take their texture from the soil block under the dart.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, burst), getX(), getY() + 0.1D, getZ(), 30, 0.3D, 0.15D, 0.3D, 0.25D);
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.2D, getZ(), 4, 0.2D, 0.1D, 0.2D, 0.02D);
        if (behavior.sounds()) level.playSound(null, getX(), getY(), getZ(), FwipSounds.BURROW_ERUPT.get(), SoundSource.NEUTRAL, 1.1F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
        // Runs after every branch, so the trap erupts at most once.
        discard();
    }

    /** Digs the dart back out and drops it as an item. */
    public void resurface(ServerLevel level)
    {
        digPuff(level, 8);
        // The dig sound plays unless a BurrowingDart behavior exists with sounds turned off.
        if (!(DartBehaviors.get(DartTypes.BURROWING) instanceof BurrowingDart behavior) || behavior.sounds())
            level.playSound(null, getX(), getY(), getZ(), FwipSounds.BURROW_DIG.get(), SoundSource.NEUTRAL, 0.6F, 1.4F);
        dropDart(level, position().add(0, 0.15D, 0));
        discard();
    }

    private void dropDart(ServerLevel level, Vec3 at)
    {
        // Drops a copy of the synced stack, or a fresh burrowing dart when none was stored.
        var stack = dartStack().isEmpty() ? new ItemStack(FwipItems.dart(DartTypes.BURROWING)) : dartStack().copy();
        var item = new ItemEntity(level, at.x, at.y, at.z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    /**
     * Package-private so that BurrowingDart can puff soil right after it places the trap.
     */
    void digPuff(ServerLevel level, int amount)
    {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, soilState(level)), getX(), getY() + 0.05D, getZ(), amount, 0.12D, 0.05D, 0.12D, 0.08D);
    }

    private BlockState soilState(ServerLevel level)
    {
        return level.getBlockState(BlockPos.containing(getX(), getY() - 0.05D, getZ()));
    }

    private @Nullable Entity shooterEntity(ServerLevel level)
    {
        if (shooter == null) return null;
        // level.getEntity only looks in this level; the player list then finds a shooter who is a
        // player elsewhere.
        var found = level.getEntity(shooter);
        if (found != null) return found;
        return level.getServer().getPlayerList().getPlayer(shooter);
    }

    // ---------- entity plumbing ----------

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return false; }

    /**
     * The trap cannot be damaged, selected, attacked or pushed, so only the timer, the soil check
     * or an eruption removes it.
     */
    @Override public boolean isPickable() { return false; }

    @Override public boolean isAttackable() { return false; }

    @Override public boolean isPushable() { return false; }

    @Override
    protected void readAdditionalSaveData(ValueInput input)
    {
        // Missing keys give an empty stack, a placement time of 0 (so the dig phase is already
        // over) and a wait of 0 (so it resurfaces next tick).
        entityData.set(DATA_DART, input.read("fwip_dart", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        entityData.set(DATA_BURROWED_AT, input.getLongOr("fwip_burrowed_at", 0L));
        waitLeft = input.getIntOr("fwip_wait", 0);
        shooter = input.read("fwip_shooter", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output)
    {
        // An empty stack and an unknown shooter are left out, so reading them back yields the same
        // defaults.
        if (!dartStack().isEmpty()) output.store("fwip_dart", ItemStack.CODEC, dartStack());
        output.putLong("fwip_burrowed_at", burrowedAt());
        output.putInt("fwip_wait", waitLeft);
        if (shooter != null) output.store("fwip_shooter", UUIDUtil.CODEC, shooter);
    }
}
