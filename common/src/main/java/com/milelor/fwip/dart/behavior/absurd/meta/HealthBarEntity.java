/*
 * A mob's health bar as an entity in one of three synced stages, which the server ticks
 * differently: held, loose or thrown. Game rules live in HealthBarDart, which this entity calls to
 * shatter, return, break a piece or hand itself to a player. The mob UUID and bar UUID tie it to
 * the mob's BarState, and each server tick re-checks that link. A held bar lives only while that
 * state still holds this bar id in the held stage, a loose bar shatters once its loaded mob dies
 * or stops owning it, and a thrown bar homes on its mob. It reports that it should not be saved.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A mob's health bar as a world entity: held above the mob, lying loose on
 * the ground, or thrown and flying back to its mob.
 */
public class HealthBarEntity extends Entity implements TemporaryEntity {

    /**
     * Network id of the linked mob, -1 until set; the server refreshes it each tick while the mob
     * UUID resolves, so clients can find the mob.
     */
    private static final EntityDataAccessor<Integer> DATA_MOB =
            SynchedEntityData.defineId(HealthBarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_STAGE =
            SynchedEntityData.defineId(HealthBarEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_FILL =
            SynchedEntityData.defineId(HealthBarEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Counts calls to chipped(); it only ever increases.
     */
    private static final EntityDataAccessor<Integer> DATA_CHIPS =
            SynchedEntityData.defineId(HealthBarEntity.class, EntityDataSerializers.INT);

    /**
     * Values stored in DATA_STAGE; tick() treats any value other than HELD or THROWN as loose.
     */
    public static final byte HELD = 0;
    public static final byte LOOSE = 1;
    public static final byte THROWN = 2;

    /**
     * Sizes in blocks: LENGTH runs along axis(yaw), DEPTH across it, and HEIGHT rises from the
     * feet.
     */
    public static final float LENGTH = 2.0f;
    public static final float HEIGHT = 5f / 16f;
    public static final float DEPTH = 0.25f;

    @Nullable
    private UUID mob;
    @Nullable
    private UUID barId;

    /**
     * Pickup delay counts down while loose; breakCooldown counts down every server tick.
     */
    private int pickupDelay;
    private int breakCooldown;
    /**
     * Consecutive server ticks without a valid owning mob; the held and thrown stages each reset
     * it on their own terms.
     */
    private int lost;
    /**
     * Yaw change in degrees per loose tick, set by knockLoose and damped on the ground.
     */
    private float spin;

    public HealthBarEntity(EntityType<? extends HealthBarEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Adding 90 to the mob's yaw turns the length axis sideways, perpendicular to the way the mob
     * faces.
     */
    static HealthBarEntity create(ServerLevel level, Mob mob, UUID barId, Vec3 at, byte stage) {
        HealthBarEntity bar = new HealthBarEntity(AbsurdMeta.HEALTH_BAR.get(), level);
        bar.mob = mob.getUUID();
        bar.barId = barId;
        bar.entityData.set(DATA_MOB, mob.getId());
        bar.entityData.set(DATA_STAGE, stage);
        bar.entityData.set(DATA_FILL, HealthBarDart.fill(mob));
        bar.snapTo(at.x, at.y, at.z, mob.getYRot() + 90f, 0);
        level.addFreshEntity(bar);
        return bar;
    }

    /**
     * The mob id is synced only if the mob is loaded now; otherwise it stays -1 until a tick finds
     * the mob.
     */
    static HealthBarEntity thrown(ServerLevel level, HealthBarData data, Vec3 at, Vec3 motion) {
        HealthBarEntity bar = new HealthBarEntity(AbsurdMeta.HEALTH_BAR.get(), level);
        bar.mob = data.mob();
        bar.barId = data.bar();
        bar.entityData.set(DATA_STAGE, THROWN);
        bar.entityData.set(DATA_FILL, data.fill());
        if (level.getEntity(data.mob()) instanceof Mob mobEntity) {
            bar.entityData.set(DATA_MOB, mobEntity.getId());
        }
        // Yaw is the motion's math angle, atan2(z, x), in degrees, so motion along +x gives 0.
        float yaw = (float) (Mth.atan2(motion.z, motion.x) * Mth.RAD_TO_DEG);
        bar.snapTo(at.x, at.y, at.z, yaw, 0);
        bar.setDeltaMovement(motion);
        level.addFreshEntity(bar);
        return bar;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_MOB, -1);
        builder.define(DATA_STAGE, HELD);
        builder.define(DATA_FILL, 1f);
        builder.define(DATA_CHIPS, 0);
    }

    public int mobId() {
        return entityData.get(DATA_MOB);
    }

    public byte stage() {
        return entityData.get(DATA_STAGE);
    }

    public float fill() {
        return entityData.get(DATA_FILL);
    }

    public int chips() {
        return entityData.get(DATA_CHIPS);
    }

    @Nullable
    public UUID mobUuid() {
        return mob;
    }

    @Nullable
    public UUID barId() {
        return barId;
    }

    /**
     * Changes of 1e-4 or less are dropped, so tiny float drift does not resend the synced value.
     */
    void setFill(float value) {
        if (Math.abs(fill() - value) > 1e-4f) {
            entityData.set(DATA_FILL, value);
        }
    }

    void chipped() {
        entityData.set(DATA_CHIPS, chips() + 1);
    }

    void setStage(byte stage) {
        entityData.set(DATA_STAGE, stage);
    }

    void setMobId(int id) {
        if (mobId() != id) {
            entityData.set(DATA_MOB, id);
        }
    }

    /** The horizontal axis along the bar's length for the given yaw. */
    public static Vec3 axis(float yRot) {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        float radians = yRot * ((float) Math.PI / 180f);
        return new Vec3(-Mth.sin(radians), 0, Mth.cos(radians));
    }

    @Override
    protected AABB makeBoundingBox(Vec3 pos) {
        Vec3 axis = axis(getYRot());
        // Half extents of the bar's footprint once rotated. At yaw 0 the axis is (0, 0, 1), so hx
        // = 0.125 and hz = 1; at yaw 45 both come to about 0.707 + 0.088 = 0.795.
        double hx = Math.abs(axis.x) * LENGTH / 2 + Math.abs(axis.z) * DEPTH / 2;
        double hz = Math.abs(axis.z) * LENGTH / 2 + Math.abs(axis.x) * DEPTH / 2;
        return new AABB(pos.x - hx, pos.y, pos.z - hz,
                pos.x + hx, pos.y + HEIGHT, pos.z + hz);
    }

    private void refreshBox() {
        setBoundingBox(makeBoundingBox(position()));
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides before the server-only early return, so the box follows the yaw after
        // spinning.
        refreshBox();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (breakCooldown > 0) {
            breakCooldown--;
        }
        // Null when the UUID is unset, the entity is unloaded, or it is not a Mob.
        Mob m = mob != null && level.getEntity(mob) instanceof Mob found ? found : null;
        if (m != null) {
            setMobId(m.getId());
        }
        byte stage = stage();
        if (stage == HELD) {
            // A held bar shatters when its mob dies.
            if (m != null && !m.isAlive()) {
                HealthBarDart.get().shatter(level, this, true);
                return;
            }
            HealthBarDart.BarState state = m != null ? HealthBarDart.state(m) : null;
            // Without a loaded mob the check also fails, so an unloaded mob's held bar is
            // discarded on the fourth failing tick.
            if (state != null && barId != null && barId.equals(state.barId)
                    && state.stage == HealthBarDart.Stage.HELD) {
                lost = 0;
            } else if (++lost > 3) {
                // The mob no longer holds this bar for several ticks.
                discard();
            }
            return;
        }
        if (stage == THROWN) {
            thrownTick(level, m);
            return;
        }
        looseTick(level, m);
    }

    private void looseTick(ServerLevel level, @Nullable Mob m) {
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        HealthBarDart.BarState state = m != null ? HealthBarDart.state(m) : null;
        // A loose bar with no loaded mob keeps lying; only a loaded mob that is dead or holds
        // another bar id shatters it.
        if (m != null && (!m.isAlive() || state == null || barId == null || !barId.equals(state.barId))) {
            HealthBarDart.get().shatter(level, this, false);
            return;
        }
        Vec3 vel = getDeltaMovement();
        // Gravity is applied here by hand, and only while airborne.
        if (!onGround()) {
            vel = vel.add(0, -0.04, 0);
        }
        // The fall speed is kept because the ground landing can zero vertical motion inside
        // move(). It is reused for the bounce: -0.5 becomes 0.15 up, then -0.15 becomes 0.045,
        // which is under 0.06 and is cut to 0.
        double fallY = vel.y;
        move(MoverType.SELF, vel);
        vel = getDeltaMovement();
        if (onGround()) {
            vel = new Vec3(vel.x, fallY, vel.z).multiply(0.6, -0.3, 0.6);
            if (Math.abs(vel.y) < 0.06) {
                vel = new Vec3(vel.x, 0, vel.z);
            }
            // Spin decays only on the ground: 24, 14.4, 8.64 and so on, and it stops turning once
            // it is 0.5 or less.
            spin *= 0.6f;
        } else {
            vel = vel.multiply(0.98, 0.98, 0.98);
        }
        setDeltaMovement(vel);
        if (Math.abs(spin) > 0.5f) {
            setYRot(getYRot() + spin);
        }
        if (state != null) {
            // Remember where the loose bar currently lies.
            state.loosePos = position();
        }
        if (getY() < level.getMinY() - 16) {
            discard();
        }
    }

    private void thrownTick(ServerLevel level, @Nullable Mob m) {
        // Pre-increment means the 41st tick without a live mob turns the bar loose, with a short
        // 10-tick pickup delay.
        if (m == null || !m.isAlive()) {
            // No mob to fly back to: drift down and become a loose bar after a while.
            if (++lost > 40) {
                setStage(LOOSE);
                pickupDelay = 10;
                lost = 0;
            }
            setDeltaMovement(getDeltaMovement().multiply(0.9, 0.9, 0.9).add(0, -0.03, 0));
            move(MoverType.SELF, getDeltaMovement());
            return;
        }
        lost = 0;
        Vec3 target = m.getBoundingBox().getCenter();
        Vec3 to = target.subtract(position());
        double dist = to.length();
        // Arrival radius grows with mob width: a 0.6-wide mob gives 1.1.
        if (dist < 0.8 + m.getBbWidth() * 0.5) {
            HealthBarDart.get().returned(level, m, this);
            return;
        }
        // Desired speed ramps as 0.35 + 0.04 per tick of age and caps at 1.2 from tick 22; the
        // blend weight caps at 0.75 from about tick 17.
        Vec3 want = to.scale(Math.min(1.2, 0.35 + tickCount * 0.04) / dist);
        // Blending rather than replacing the velocity gives a curved homing path.
        Vec3 vel = getDeltaMovement().scale(0.75).add(want.scale(0.25 + Math.min(0.5, tickCount * 0.03)));
        setDeltaMovement(vel);
        // setPos moves without collision, so a thrown bar passes through blocks.
        setPos(getX() + vel.x, getY() + vel.y, getZ() + vel.z);
        setYRot(getYRot() + 25f);
        if (tickCount > 200) {
            // After 200 ticks count it as returned anyway.
            HealthBarDart.get().returned(level, m, this);
        }
    }

    void holdAt(Vec3 at, float bodyYaw) {
        setDeltaMovement(Vec3.ZERO);
        setYRot(bodyYaw + 90f);
        // Previous yaw is matched so this tick does not interpolate from the old rotation.
        yRotO = getYRot();
        setPos(at.x, at.y, at.z);
        refreshBox();
    }

    void knockLoose(Vec3 push) {
        setStage(LOOSE);
        pickupDelay = HealthBarDart.get().pickupDelay.i();
        setDeltaMovement(push);
        spin = 24f;
        // Clearing onGround lets the next loose tick apply gravity at once.
        setOnGround(false);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Thrown bars and damage with neither a causing nor a direct entity are ignored.
        if (isRemoved() || stage() == THROWN) {
            return false;
        }
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (attacker == null) {
            return false;
        }
        Mob m = mob != null && level.getEntity(mob) instanceof Mob found ? found : null;
        // Hits from the owning mob, or with no loaded mob, return false. During the cooldown other
        // hits are absorbed as successful but break nothing.
        if (m != null && attacker != m) {
            if (breakCooldown > 0) {
                return true;
            }
            breakCooldown = HealthBarDart.get().hitCooldown.i();
            HealthBarDart.get().breakPiece(level, m, this, source);
            return true;
        }
        return false;
    }

    @Override
    public void playerTouch(Player player) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Touch pickup waits out pickupDelay.
        if (stage() == LOOSE && pickupDelay <= 0 && !player.isSpectator() && player.isAlive()) {
            HealthBarDart.get().pickUp(level, this, player);
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Clicking a loose bar picks it up with no pickupDelay check, and reports success on the
        // client too.
        if (stage() != LOOSE) {
            return InteractionResult.PASS;
        }
        if (level() instanceof ServerLevel level) {
            HealthBarDart.get().pickUp(level, this, player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isPickable() {
        // Thrown bars cannot be targeted, hit by projectiles or attacked, since the next two
        // overrides reuse this.
        return !isRemoved() && stage() != THROWN;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return isPickable();
    }

    @Override
    public boolean isAttackable() {
        return isPickable();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public int lifetime() {
        return 0;
    }

    @Override
    public boolean savesToDisk() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Only the two UUIDs are stored; stage, fill and chip count fall back to their defaults.
        mob = input.read("mob", UUIDUtil.CODEC).orElse(null);
        barId = input.read("bar", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (mob != null) {
            output.store("mob", UUIDUtil.CODEC, mob);
        }
        if (barId != null) {
            output.store("bar", UUIDUtil.CODEC, barId);
        }
    }

}
