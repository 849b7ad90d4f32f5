package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.util.FwipRandom;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A temporary soul that drifts off from the mob it left, wearing the mob's model. It glides away
 * from the shooter, can be <b>knocked aside</b> by hits, and rejoins its host when it reaches it.
 *
 * <p>Phases:
 * <ul>
 *   <li>{@code 0 DRIFT} — glides away from the shooter.</li>
 *   <li>{@code 1 KNOCKED} — struck: eased aside in the hit's direction, then drifting again.</li>
 *   <li>{@code 2 RETURNING} — headed back to the host; cannot be hit.</li>
 *   <li>{@code 3 FADING} — vanishing without having rejoined.</li>
 * </ul>
 */
public class RunawaySoulEntity extends Entity implements TemporaryEntity {

    /**
     * The host is synced as a network id for clients, while the UUID in host stays server-side.
     * The default of -1 means no host has been set.
     */
    private static final EntityDataAccessor<Integer> DATA_HOST = SynchedEntityData.defineId(RunawaySoulEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_HOST_TYPE = SynchedEntityData.defineId(RunawaySoulEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_WIDTH = SynchedEntityData.defineId(RunawaySoulEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEIGHT = SynchedEntityData.defineId(RunawaySoulEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(RunawaySoulEntity.class, EntityDataSerializers.BYTE);

    public static final byte DRIFT = 0;
    public static final byte KNOCKED = 1;
    public static final byte RETURNING = 2;
    public static final byte FADING = 3;

    /** Ticks of the fade before it is gone. */
    public static final int FADE_TICKS = 20;

    private @Nullable UUID host;
    private @Nullable UUID shooter;
    /**
     * This is the heading kept when the shooter is absent or directly overhead. It is replaced
     * only by a horizontal unit vector.
     */
    private Vec3 away = new Vec3(1, 0, 0);

    private Vec3 knockFrom = Vec3.ZERO;
    private Vec3 knockTo = Vec3.ZERO;
    private int knockAge;
    /**
     * This starts at 1, and knock() keeps it at 1 or more, so the division in knocked() never
     * divides by zero.
     */
    private int knockTime = 1;

    /** Current return speed, ramping so a far runaway closes fast without an instant teleport. */
    private double speed;

    /**
     * This counts ticks spent in FADING. It is server-only and not synced.
     */
    private int fade;

    public RunawaySoulEntity(EntityType<? extends RunawaySoulEntity> type, Level level) {
        super(type, level);
        // The soul is moved only through setPos in glide() and goHome(), so vanilla physics and
        // gravity must not move it as well.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns a soul out of {@code mob}, placed clear along {@code away} when there is room. */
    static RunawaySoulEntity popOut(ServerLevel level, Mob mob, @Nullable Entity shooter, Vec3 away) {
        RunawaySoulDart d = RunawaySoulDart.get();
        RunawaySoulEntity soul = new RunawaySoulEntity(AbsurdSouls.RUNAWAY_SOUL.get(), level);
        soul.host = mob.getUUID();
        soul.shooter = shooter != null ? shooter.getUUID() : null;
        soul.away = away;

        soul.entityData.set(DATA_HOST, mob.getId());
        soul.entityData.set(DATA_HOST_TYPE, BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
        soul.entityData.set(DATA_WIDTH, mob.getBbWidth());
        soul.entityData.set(DATA_HEIGHT, mob.getBbHeight());
        soul.refreshDimensions();
        // Converts the heading to Minecraft yaw. For example, away (1,0,0) gives atan2 0 → -90°,
        // and (0,0,1) gives 90° - 90 = 0°.
        float yaw = (float) (Mth.atan2(away.z, away.x) * Mth.RAD_TO_DEG) - 90.0F;
        // Start at hover height over the host; step out along away only if that spot is free.
        Vec3 start = mob.position().add(0, d.hoverHeight.d(), 0);
        Vec3 out = start.add(away.scale(d.popDistance.d()));
        AABB box = soul.getDimensions(Pose.STANDING).makeBoundingBox(out);
        // Only the stepped-out spot is tested; if it collides, the soul starts at hover height
        // over the host without a further check.
        soul.snapTo(level.noCollision(soul, box) ? out : start, yaw, 0.0F);
        level.addFreshEntity(soul);

        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(SoulsParticles.SOUL_WISP.get(), c.x, c.y, c.z, 20,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.35, mob.getBbWidth() * 0.4, 0.08);
        level.sendParticles(ParticleTypes.SOUL, c.x, c.y, c.z, 10,
                mob.getBbWidth() * 0.3, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.3, 0.03);
        if (RunawaySoulDart.get().soulSounds.on()) {
            SoulsUtil.sound(level, c, SoulsSounds.SOUL_POP.get(), mob.getSoundSource(), 1.0F,
                    0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
        }
        return soul;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HOST, -1);
        builder.define(DATA_HOST_TYPE, "minecraft:pig");
        builder.define(DATA_WIDTH, 0.6F);
        builder.define(DATA_HEIGHT, 1.8F);
        builder.define(DATA_PHASE, DRIFT);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_WIDTH.equals(key) || DATA_HEIGHT.equals(key)) {
            this.refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(this.entityData.get(DATA_WIDTH), this.entityData.get(DATA_HEIGHT));
    }

    public int hostId() {
        return this.entityData.get(DATA_HOST);
    }

    public String hostType() {
        return this.entityData.get(DATA_HOST_TYPE);
    }

    public byte phase() {
        return this.entityData.get(DATA_PHASE);
    }

    public @Nullable UUID hostUuid() {
        return this.host;
    }

    /** True while running home — cannot be re-knocked, only finish the trip. */
    public boolean isReturning() {
        return phase() == RETURNING;
    }

    void setShooter(Entity shooter) {
        this.shooter = shooter.getUUID();
    }

    // ------------------------------------------------------------------ tick

    @Override
    public void tick() {
        super.tick();
        // All movement and phase changes happen on the server. Clients see only the synced phase
        // and size.
        if (!(this.level() instanceof ServerLevel level)) return;
        RunawaySoulDart d = RunawaySoulDart.get();

        // A fading soul ignores its host and is discarded after FADE_TICKS (20) ticks.
        if (phase() == FADING) {
            if (++fade >= FADE_TICKS) discard();
            return;
        }

        Entity h = host == null ? null : level.getEntity(host);
        if (!(h instanceof LivingEntity body) || !body.isAlive()) {
            // Host gone some other way → the runaway has nowhere to go home to and just fades.
            fadeAway();
            return;
        }

        switch (phase()) {
            case DRIFT -> drift(level, d);
            case KNOCKED -> knocked(level, d);
            case RETURNING -> {
                // Returns straight away because rejoining ends this soul's tick, so no trail or
                // wail follows.
                if (goHome(body, d)) {
                    d.rejoined(level, body, this);
                    return;
                }
            }
            default -> { }
        }

        // Close enough while drifting or knocked (drift brought it back, or a knock overshot).
        if (phase() != RETURNING && reaches(body, d)) {
            d.rejoined(level, body, this);
            return;
        }

        if (tickCount % 2 == 0) {
            Vec3 c = getBoundingBox().getCenter();
            level.sendParticles(SoulsParticles.SOUL_WISP.get(), c.x, c.y, c.z, 1,
                    getBbWidth() * 0.3, getBbHeight() * 0.3, getBbWidth() * 0.3, 0.01);
        }
        // Clamped to at least 1 to avoid modulo by zero. The offset of wail/2 places the sound
        // mid-interval, e.g. 40 → ticks 20, 60, 100.
        int wail = Math.max(1, d.wailInterval.i());
        if (tickCount % wail == wail / 2 && d.soulSounds.on()) {
            SoulsUtil.sound(level, getBoundingBox().getCenter(), SoulsSounds.SOUL_WAIL.get(), SoundSource.NEUTRAL, 0.7F,
                    0.8F + FwipRandom.get(level).nextFloat() * 0.3F);
        }
    }

    /** Glide away from the shooter while it is around, otherwise keep the last heading. */
    private void drift(ServerLevel level, RunawaySoulDart d) {
        Entity s = shooter == null ? null : level.getEntity(shooter);
        // A shooter in another dimension is ignored, and the soul keeps its last heading.
        if (s != null && s.isAlive() && s.level() == level) {
            Vec3 a = position().subtract(s.position());
            a = new Vec3(a.x, 0, a.z);
            // Within 0.01 blocks horizontally the heading is too unstable to normalize, so the old
            // one is kept.
            if (a.lengthSqr() > 1e-4) away = a.normalize();
        }
        glide(level, d, away.scale(d.driftSpeed.d()));
        turnTo(away);
    }

    /** The knock: ease out from where it was hit to a few blocks further along, then back to drifting. */
    private void knocked(ServerLevel level, RunawaySoulDart d) {
        knockAge++;
        float t = Math.min(1.0F, (float) knockAge / knockTime);
        // Ease-out cubic curve. At t = 0.5 the soul has covered 1 - 0.125 = 87.5% of the knock
        // distance.
        float eased = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
        Vec3 want = knockFrom.add(knockTo.subtract(knockFrom).scale(eased));
        // The step aims from the actual position to the eased target, so a tick shortened by a
        // wall is made up later. The height is left to glide().
        Vec3 step = new Vec3(want.x - getX(), 0, want.z - getZ());
        glide(level, d, step);
        if (t >= 1.0F) entityData.set(DATA_PHASE, DRIFT);
    }

    /** Steer back to the host; true once reached. */
    private boolean goHome(LivingEntity host, RunawaySoulDart d) {
        Vec3 target = host.position();
        Vec3 to = target.subtract(position());
        double dist = to.length();
        // Speed ramps by 12% of returnSpeed per tick from 0, which startReturn() resets. It
        // reaches the cap on the ninth tick (0.12 × 9 = 1.08, clamped).
        speed = Math.min(d.returnSpeed.d(), speed + d.returnSpeed.d() * 0.12);
        // Snaps onto the host once within one step or 0.2 blocks. This prevents overshooting and
        // keeps dist well above zero for the division below.
        if (dist <= Math.max(speed, 0.2)) {
            setPos(target);
            return true;
        }
        Vec3 step = to.scale(speed / dist);
        // Uses setPos directly rather than glide(), so the return path goes straight through
        // blocks.
        setPos(position().add(step));
        turnTo(step);
        return false;
    }

    /**
     * Step horizontally; if a wall is in the way, rise in quarter steps of up to {@code climbSpeed}
     * to clear it, and if none clears it, drop the step and only rise. In the open, ease toward
     * hover height over the ground.
     */
    private void glide(ServerLevel level, RunawaySoulDart d, Vec3 step) {
        Vec3 pos = position();
        double climb = d.climbSpeed.d();
        Vec3 next = pos.add(step.x, 0, step.z);
        EntityDimensions dims = getDimensions(Pose.STANDING);

        if (!level.noCollision(this, dims.makeBoundingBox(next))) {
            boolean cleared = false;
            // Tries climb/4, climb/2, 3·climb/4 and climb in that order, and takes the lowest
            // height that clears.
            for (int i = 1; i <= 4 && !cleared; i++) {
                Vec3 up = next.add(0, climb * i / 4.0, 0);
                if (level.noCollision(this, dims.makeBoundingBox(up))) {
                    next = up;
                    cleared = true;
                }
            }
            if (!cleared) {
                // Still blocked: the step is dropped and it only rises this tick.
                next = pos.add(0, climb, 0);
            }
        } else {
            // Open ahead: hold a gentle hover over the ground, never snapping to the surface.
            double ground = SoulsUtil.groundBelow(level, next, 8);
            // A NaN ground result, meaning nothing found within 8 blocks, leaves the height
            // unchanged.
            if (!Double.isNaN(ground)) {
                double want = ground + d.hoverHeight.d();
                double y = next.y;
                // Sinks at most 0.12 per tick but rises up to climbSpeed, so dropping over ledges
                // is slower than rising over ground.
                if (y > want) y = Math.max(want, y - 0.12);
                else if (y < want) y = Math.min(want, y + climb);
                Vec3 settled = new Vec3(next.x, y, next.z);
                // The hover adjustment is applied only if the adjusted box is also free.
                if (level.noCollision(this, dims.makeBoundingBox(settled))) next = settled;
            }
        }
        setPos(next);
    }

    /** Turn gradually toward the direction of travel. */
    private void turnTo(Vec3 dir) {
        // A near-vertical or zero direction has no usable yaw.
        if (dir.horizontalDistanceSqr() < 1e-6) return;
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0F;
        // Turns at most 12° per tick toward the heading.
        setYRot(Mth.approachDegrees(getYRot(), yaw, 12.0F));
    }

    private boolean reaches(LivingEntity host, RunawaySoulDart d) {
        return host.getBoundingBox().inflate(d.reachMargin.d()).intersects(getBoundingBox());
    }

    /** Switches to returning home, unless already returning or fading. */
    public void startReturn() {
        // speed is reset so every return ramps from standing still.
        if (phase() == RETURNING || phase() == FADING) return;
        entityData.set(DATA_PHASE, RETURNING);
        speed = 0;
        if (level() instanceof ServerLevel level && RunawaySoulDart.get().soulSounds.on()) {
            SoulsUtil.sound(level, getBoundingBox().getCenter(), SoulsSounds.SOUL_RETURN.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
    }

    /** Brief fade out, without rejoining. */
    public void fadeAway() {
        // Repeated calls do nothing, so particles and sound fire only once and the fade count is
        // not restarted.
        if (phase() == FADING) return;
        entityData.set(DATA_PHASE, FADING);
        fade = 0;
        if (level() instanceof ServerLevel level) {
            Vec3 c = getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.SOUL, c.x, c.y, c.z, 12,
                    getBbWidth() * 0.3, getBbHeight() * 0.3, getBbWidth() * 0.3, 0.04);
            if (RunawaySoulDart.get().soulSounds.on()) {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.NEUTRAL, 1.0F, 0.8F);
            }
        }
    }

    // --------------------------------------------------------------- combat

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        byte p = phase();
        // Returning false means the hit does not count, because this phase cannot be knocked.
        if (p == RETURNING || p == FADING) return false; // already going home / gone
        if (!RunawaySoulDart.get().hitsKnock.on()) return false;

        Vec3 dir = hitDirection(source);
        // Null means the source has no entity and no position, so the hit is ignored.
        if (dir == null) return false;
        knock(dir);
        RunawaySoulDart.get().knocked(level, this);
        return true;
    }

    /** Knock away along {@code dir} (the hit direction): a short eased lurch. */
    public void knock(Vec3 dir) {
        Vec3 h = new Vec3(dir.x, 0, dir.z);
        // A purely vertical hit leaves the phase and position unchanged.
        if (h.lengthSqr() < 1e-6) return; // a hit dead above went nowhere
        h = h.normalize();
        RunawaySoulDart d = RunawaySoulDart.get();
        knockFrom = position();
        knockTo = position().add(h.scale(d.knockDistance.d()));
        knockAge = 0;
        knockTime = Math.max(1, d.knockTicks.i());
        entityData.set(DATA_PHASE, KNOCKED);
    }

    private @Nullable Vec3 hitDirection(DamageSource source) {
        Entity direct = source.getDirectEntity();
        Entity attacker = source.getEntity();
        // A projectile carries its own direction of travel; for melee we use who struck it.
        if (direct != null && direct != attacker && direct.getDeltaMovement().horizontalDistanceSqr() > 1e-6) {
            return direct.getDeltaMovement();
        }
        Entity from = attacker != null ? attacker : direct;
        if (from != null) {
            Vec3 d = position().subtract(from.position());
            // When the soul and the striker share a position, the striker's look direction is used
            // instead.
            return d.horizontalDistanceSqr() < 1e-6 ? from.getLookAngle() : d;
        }
        Vec3 src = source.getSourcePosition();
        return src == null ? null : position().subtract(src);
    }

    // -------------------------------------------------------- no interaction

    @Override public boolean isPickable() { return phase() == DRIFT || phase() == KNOCKED; }
    @Override public boolean isAttackable() { return isPickable(); }
    @Override public boolean canBeHitByProjectile() { return isPickable(); }
    @Override public boolean isPushable() { return false; }

    @Override
    public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }

    @Override
    public boolean ignoreExplosion(Explosion explosion) { return true; }

    @Override
    public boolean fireImmune() { return true; }

    @Override
    public boolean displayFireAnimation() { return false; }

    @Override
    public boolean isIgnoringBlockTriggers() { return true; }

    @Override public int lifetime() { return 0; }
    @Override public boolean savesToDisk() { return false; }
    @Override public boolean shouldBeSaved() { return false; }

    // ----------------------------------------------------------------- save

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing keys read back as null. A null host makes the next tick fade the soul.
        this.host = input.read("host", UUIDUtil.CODEC).orElse(null);
        this.shooter = input.read("shooter", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (this.host != null) output.store("host", UUIDUtil.CODEC, this.host);
        if (this.shooter != null) output.store("shooter", UUIDUtil.CODEC, this.shooter);
    }
}
