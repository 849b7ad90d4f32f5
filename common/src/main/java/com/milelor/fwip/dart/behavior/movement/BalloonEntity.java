package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A balloon released by the {@link BalloonDart}.
 *
 * <p>While tied to a host it is placed at the host's balloon spot every server
 * tick; once loose it drifts with the wind and rises until its life runs out.
 * It pops when hit or when its life ends.</p>
 */
public class BalloonEntity extends Entity implements TemporaryEntity {

    /** Entity id of the shooter, or -1 once the host is gone / unknown. */
    private static final EntityDataAccessor<Integer> HOST = SynchedEntityData.defineId(BalloonEntity.class,
        EntityDataSerializers.INT);
    /** Knot/stripe colour, {@code 0..5}; survives saves and the untie. */
    private static final EntityDataAccessor<Integer> COLOUR = SynchedEntityData.defineId(BalloonEntity.class,
        EntityDataSerializers.INT);
    /** The dart slot that released this balloon. */
    private static final EntityDataAccessor<Integer> SLOT = SynchedEntityData.defineId(BalloonEntity.class,
        EntityDataSerializers.INT);
    /** Game time of birth; drives the inflation. */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(BalloonEntity.class,
        EntityDataSerializers.INT);
    /** The attach point in the host's local frame; {@code (0, 1, 0)} until tied. */
    private static final EntityDataAccessor<Vector3fc> ATTACH = SynchedEntityData.defineId(BalloonEntity.class,
        EntityDataSerializers.VECTOR3);

    /** The host's UUID; authoritative, survives host entity id churn. */
    private @Nullable UUID hostId;
    /** Ticks of life left. */
    private int lifeLeft = 200;
    /** Ticks the host has been missing (cull debounce). */
    private int unlinked;
    /** Ticks this entity has ticked. */
    private int age;

    public BalloonEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    // ---------------------------------------------------------------------------------------------
    //  Tying
    // ---------------------------------------------------------------------------------------------

    /** Ties this balloon to {@code host}. */
    public void tie(LivingEntity host, int colour, int slot, Vec3 attachLocal, int life) {
        this.hostId = host.getUUID();
        this.entityData.set(HOST, host.getId());
        // floorMod keeps the colour in 0..5 even for negative input, so -1 becomes 5.
        this.entityData.set(COLOUR, Math.floorMod(colour, 6));
        this.entityData.set(SLOT, slot);
        this.entityData.set(ATTACH, new Vector3f((float) attachLocal.x, (float) attachLocal.y, (float) attachLocal.z));
        this.entityData.set(BORN, (int) this.level().getGameTime());
        // Non-positive life is raised to 1.
        this.lifeLeft = Math.max(1, life);
        // While corded the entity is positioned by hand every tick; it should
        // never fight physics even for a frame.
        this.noPhysics = true;
    }

    public int lifeLeft() {
        return lifeLeft;
    }

    /**
     * Makes this a {@link #isLoose loose} balloon with no host, restarting its
     * inflation and giving it {@code life} ticks.
     */
    public void loose(int colour, int life) {
        this.hostId = null;
        this.entityData.set(HOST, -1);
        this.entityData.set(COLOUR, Math.floorMod(colour, 6));
        this.entityData.set(BORN, (int) this.level().getGameTime());
        // Unlike tie(), life is not clamped here, so a value of 0 or less pops on the first loose
        // tick. SLOT and ATTACH are left unchanged.
        this.lifeLeft = life;
        this.noPhysics = false;
    }

    // ---------------------------------------------------------------------------------------------
    //  Synced state
    // ---------------------------------------------------------------------------------------------

    public int colour() {
        return this.entityData.get(COLOUR);
    }

    public int slot() {
        return this.entityData.get(SLOT);
    }

    public int born() {
        return this.entityData.get(BORN);
    }

    /** The attach point in the host's local frame. */
    public Vector3fc attach() {
        return this.entityData.get(ATTACH);
    }

    /** Synced host entity id, or {@code -1} when none; wire/render query. */
    public int hostEntityId() {
        return this.entityData.get(HOST);
    }

    /** Host UUID, or {@code null}. */
    public @Nullable UUID hostUuid() {
        return hostId;
    }

    /**
     * {@code true} once no string is tied: the host is gone or never was.
     * This is a property of the <em>entity</em>, not of who holds the dart,
     * so a loose balloon shows its float look to every viewer.
     */
    public boolean isLoose() {
        // The client never receives the UUID, so it judges looseness from the synced entity id,
        // while the server uses the UUID. After a load, HOST stays -1 until the first server tick
        // resolves the UUID, so the balloon reads as loose on the client until then.
        return this.level().isClientSide() ? hostEntityId() < 0 : hostId == null;
    }

    /** The resolved host, or {@code null} when loose / unresolvable. */
    public @Nullable LivingEntity host() {
        int id = hostEntityId();
        if (id < 0) {
            return null;
        }
        return this.level().getEntity(id) instanceof LivingEntity living ? living : null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HOST, -1);
        builder.define(COLOUR, 0);
        builder.define(SLOT, 0);
        builder.define(BORN, 0);
        // Default attach point until tie() sets one.
        builder.define(ATTACH, new Vector3f(0.0f, 1.0f, 0.0f));
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        // Positions come from the server each tick; interpolate linearly between them.
        return LinearInterpolationHandler.create(this, 2);
    }

    // ---------------------------------------------------------------------------------------------
    //  Server tick: corded drift, or float-away life
    // ---------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        age++;
        // All behaviour runs on the server; clients only interpolate the synced position.
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        // Without the dart, even a tied balloon is discarded outright, with no pop and no
        // balloonGone call.
        BalloonDart dart = BalloonDart.get();
        if (dart == null) {
            // Nothing drives the balloon without the dart.
            discard();
            return;
        }

        if (this.hostId != null) {
            Entity maybe = server.getEntity(this.hostId);
            LivingEntity host = maybe instanceof LivingEntity living ? living : null;
            if (host == null) {
                // While the host is missing, the balloon neither moves nor spends life; only the
                // debounce counter grows. After 61 consecutive missing ticks (about three seconds
                // at 20 ticks per second), it is released loose.
                if (++unlinked > 60) {
                    // Host missing for long enough: let the balloon go.
                    untie(dart.looseLife());
                }
                return;
            }
            unlinked = 0;
            // This is also the first place HOST is set after a load, because
            // readAdditionalSaveData restores only the UUID.
            if (host.getId() != this.hostEntityId()) {
                // Entity ids churn across unload/reload; the UUID is ground
                // truth and the synced id follows it.
                this.entityData.set(HOST, host.getId());
            }
            if (!host.isAlive()) {
                untie(dart.looseLife());
                return;
            }
            // Tied: count down life, then follow the host.
            if (--lifeLeft <= 0) {
                pop(server, false);
                return;
            }
            if (!dart.isBallooned(host)) {
                // The host is no longer ballooned: pop if nearly out of life,
                // otherwise drift off loose.
                if (lifeLeft <= 2) {
                    pop(server, false);
                } else {
                    untie(dart.looseLife());
                }
                return;
            }
            // Place the balloon at the host's spot for this slot, scaled by the
            // current inflation.
            Vec3 p = dart.balloonSpot(host, this.slot(), inflation(server.getGameTime(), 0.0f));
            this.setPos(p.x, p.y, p.z);
            // Copying the host's motion lets client-side motion match the host between position
            // updates, and needsSync forces the new position out every tick.
            this.setDeltaMovement(host.getDeltaMovement());
            this.needsSync = true;
            return;
        }

        // Loose: drift with the wind and rise.
        Vec3 wind = dart.windVector(server);
        // Motion is replaced each tick rather than added to, so wind and rise never build up
        // speed. Because noPhysics is false here, move() collides with blocks.
        this.setDeltaMovement(wind.x, dart.looseRise(), wind.z);
        move(MoverType.SELF, this.getDeltaMovement());
        if (--lifeLeft <= 0) {
            pop(server, false);
        }
    }

    /**
     * Inflation fraction since birth, linear and clamped to {@code 0..1}.
     * Fully grown when there is no inflate window.
     */
    public float inflation(long gameTime, float partialTick) {
        BalloonDart dart = BalloonDart.get();
        // With no dart, 10 ticks is used as the inflate window.
        int ticks = dart != null ? dart.inflateTicks() : 10;
        if (ticks <= 0) {
            return 1.0f;
        }
        // Worked example: with 10 inflate ticks, born 100, game time 105 and partial tick 0.5, the
        // result is (5 + 0.5) / 10 = 0.55. Times before birth clamp to 0.
        return Math.clamp(((float) (gameTime - this.born()) + partialTick) / (float) ticks, 0.0f, 1.0f);
    }

    /**
     * Cuts the string: the balloon keeps drifting loose, and the bookkeeping
     * is handed back via {@link BalloonDart#balloonGone}.
     */
    public void untie(int newLife) {
        // Resolve the host before HOST is cleared below, since host() reads the synced id.
        // Reversing these lines would leave balloonGone without a host.
        LivingEntity host = host();
        this.hostId = null;
        this.entityData.set(HOST, -1);
        this.lifeLeft = newLife;
        this.noPhysics = false;
        if (host != null && this.level() instanceof ServerLevel server) {
            BalloonDart.balloonGone(server, host, this);
        }
    }

    /**
     * Bursts: plays the pop, sends the scrap particles and discards, then
     * notifies {@link BalloonDart#balloonGone} if a host was resolved. Does
     * nothing once removed.
     *
     * @param byHit {@code true} when popped by a hit
     */
    public void pop(ServerLevel server, boolean byHit) {
        // Without this guard, a second pop in the same tick would replay the sound and particles
        // and report balloonGone twice.
        if (this.isRemoved()) {
            return;
        }
        RandomSource r = FwipRandom.get(server);
        // Pitch ranges from 0.9 to 1.15.
        server.playSound(null, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(),
            FwipSounds.BALLOON_POP.get(), SoundSource.NEUTRAL, 2.0f, 0.9f + r.nextFloat() * 0.25f);
        BalloonDart dart = BalloonDart.get();
        // With no dart, 14 scrap particles are sent.
        int n = dart != null ? dart.scrapParticles() : 14;
        server.sendParticles(new RubberScrap(this.colour()), this.getX(), this.getY() + this.getBbHeight() * 0.55,
            this.getZ(), n, 0.2, 0.25, 0.2, 0.18);
        // Resolve the host before discarding. balloonGone runs after discard, so it sees this
        // balloon already removed.
        LivingEntity host = host();
        this.hostId = null;
        discard();
        if (host != null) {
            BalloonDart.balloonGone(server, host, this);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
        // Returning false lets a balloon that is already removed ignore further hits.
        if (this.isRemoved()) {
            return false;
        }
        // Any damage pops the balloon.
        pop(server, true);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    //  Interaction
    // ---------------------------------------------------------------------------------------------

    /** Pickable while not removed, so it can be targeted and hit. */
    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return !this.isRemoved();
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public int lifetime() {
        // Never below 1, even once life has run down to zero or below.
        return Math.max(1, lifeLeft);
    }

    // ---------------------------------------------------------------------------------------------
    //  Save data
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // HOST is not saved. The id is re-synced from the UUID on the first server tick.
        this.hostId = input.read("host", UUIDUtil.CODEC).orElse(null);
        this.entityData.set(COLOUR, input.getIntOr("colour", 0));
        this.entityData.set(SLOT, input.getIntOr("slot", 0));
        this.entityData.set(BORN, input.getIntOr("born", 0));
        this.entityData.set(ATTACH,
            new Vector3f(input.getFloatOr("attach_x", 0.0f), input.getFloatOr("attach_y", 1.0f), input.getFloatOr("attach_z", 0.0f)));
        this.lifeLeft = input.getIntOr("life", 200);
        // Only tied balloons skip physics, matching what tie() and untie() set.
        this.noPhysics = this.hostId != null;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Loose balloons write no host key, so they load back as loose.
        if (this.hostId != null) {
            output.store("host", UUIDUtil.CODEC, this.hostId);
        }
        output.putInt("colour", this.colour());
        output.putInt("slot", this.slot());
        output.putInt("born", this.born());
        Vector3fc attach = this.attach();
        output.putFloat("attach_x", attach.x());
        output.putFloat("attach_y", attach.y());
        output.putFloat("attach_z", attach.z());
        output.putInt("life", this.lifeLeft);
    }
}
