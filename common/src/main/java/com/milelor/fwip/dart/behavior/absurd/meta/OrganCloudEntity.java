/*
 * Runs a cloud that hovers over a host entity tracked by UUID, driven by a timed act state machine
 * whose act is synced to clients. A feather interaction is handed to WeatherOrganDart.tickle on
 * the server, and startSneeze begins the sequence. Each tick keeps the cloud above the host, turns
 * it and counts down actLeft; nextAct then moves GIGGLE to WINDUP to SNEEZE, where
 * WeatherOrganDart.sneeze fires with the stored weather. From there the cloud goes back to IDLE,
 * or through SPENT to dissolve. Losing the host for more than five ticks also dissolves it, unless
 * it is already spending out.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipSounds;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A small cloud that hovers above its host's head. Tickling it with a feather starts a giggle → windup → sneeze sequence;
 * the cloud dissolves once spent or when its host is gone. It takes no damage, ignores explosions and projectiles.
 */
public class OrganCloudEntity extends Entity implements TemporaryEntity {
    /**
     * Network id of the host for clients; the server tracks the host by UUID and refreshes this id
     * when it changes.
     */
    private static final EntityDataAccessor<Integer> DATA_HOST = SynchedEntityData.defineId(OrganCloudEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_ACT = SynchedEntityData.defineId(OrganCloudEntity.class, EntityDataSerializers.BYTE);
    /**
     * Set through setSneezes; this class only stores and syncs it.
     */
    private static final EntityDataAccessor<Integer> DATA_SNEEZES = SynchedEntityData.defineId(OrganCloudEntity.class, EntityDataSerializers.INT);

    /**
     * Act values stored in DATA_ACT; busy() treats IDLE and NOT_YET as free.
     */
    public static final byte IDLE = 0;
    public static final byte GIGGLE = 1;
    public static final byte WINDUP = 2;
    public static final byte SNEEZE = 3;
    public static final byte SPENT = 4;
    public static final byte NOT_YET = 5;

    /**
     * Resolved by UUID every tick, so the cloud keeps its host even if the host's network id
     * changes.
     */
    private @Nullable UUID host;
    /**
     * Player who started the current sequence; the cloud faces them while giggling, and they are
     * passed to the sneeze.
     */
    private @Nullable UUID tickler;
    /** direction of the sneeze. */
    private Vec3 sneezeDir = new Vec3(0, 0, 1);
    /**
     * Weather chosen at startSneeze, consumed and cleared when SNEEZE begins.
     */
    private WeatherOrganDart.@Nullable Weather pending;
    /**
     * Ticks left in the current act; zero means no timer, which keeps IDLE from ever advancing on
     * its own.
     */
    private int actLeft;
    /**
     * Consecutive ticks without a living host; reset as soon as the host is found.
     */
    private int lostHost;

    public OrganCloudEntity(final EntityType<? extends OrganCloudEntity> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Stores both the UUID and the current network id, and places the cloud at the bob-free hover
     * point facing the host's yaw.
     */
    static OrganCloudEntity spawn(final ServerLevel level, final LivingEntity host) {
        final OrganCloudEntity cloud = new OrganCloudEntity(AbsurdMeta.ORGAN_CLOUD.get(), level);
        cloud.host = host.getUUID();
        cloud.entityData.set(DATA_HOST, host.getId());
        final Vec3 at = hoverPoint(host, 0);
        cloud.snapTo(at.x, at.y, at.z, host.getYRot(), 0f);
        level.addFreshEntity(cloud);
        return cloud;
    }

    /** Hover spot above the host's head, with a gentle bob. */
    static Vec3 hoverPoint(final LivingEntity host, final int age) {
        // Bob of plus or minus 0.08 with a period near 52 ticks; the height is the host's
        // bounding-box height plus the configured hover height, read on each call.
        final double bob = Math.sin(age * 0.12) * 0.08;
        return host.position().add(0, host.getBbHeight() + WeatherOrganDart.get().hoverHeight.d() + bob, 0);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(DATA_HOST, -1);
        builder.define(DATA_ACT, IDLE);
        builder.define(DATA_SNEEZES, 0);
    }

    public int hostId() {
        return this.entityData.get(DATA_HOST);
    }

    public byte act() {
        return this.entityData.get(DATA_ACT);
    }

    public int sneezes() {
        return this.entityData.get(DATA_SNEEZES);
    }

    public @Nullable UUID hostUuid() {
        return this.host;
    }

    void setSneezes(final int n) {
        this.entityData.set(DATA_SNEEZES, n);
    }

    /**
     * Every act change goes through here so the synced act and its timer stay paired; ticks of 0
     * leaves the act until something sets a new one.
     */
    private void setAct(final byte act, final int ticks) {
        this.entityData.set(DATA_ACT, act);
        this.actLeft = ticks;
    }

    /**
     * NOT_YET counts as free, so a new tickle can override the brief refusal.
     */
    public boolean busy() {
        final byte a = act();
        return a == GIGGLE || a == WINDUP || a == SNEEZE || a == SPENT;
    }

    /**
     * Records who tickled, the sneeze direction and the weather for later acts, then starts GIGGLE
     * for giggleTicks clamped to at least 1.
     */
    void startSneeze(final Player by, final Vec3 dir, final WeatherOrganDart.Weather weather) {
        final WeatherOrganDart d = WeatherOrganDart.get();
        this.tickler = by.getUUID();
        this.sneezeDir = dir;
        this.pending = weather;
        setAct(GIGGLE, Math.max(1, d.giggleTicks.i()));
    }

    /** Brief "not yet" reaction; ignored while the cloud is busy. */
    void notYet() {
        if (!busy()) {
            setAct(NOT_YET, 8);
        }
    }

    void spend() {
        // SPENT lasts 20 ticks; nextAct then dissolves the cloud.
        setAct(SPENT, 20);
    }

    @Override
    public InteractionResult interact(final Player player, final InteractionHand hand, final Vec3 location) {
        // Only a feather counts; anything else returns PASS so normal interaction goes on.
        if (!player.getItemInHand(hand).is(Items.FEATHER)) {
            return InteractionResult.PASS;
        }
        if (this.level() instanceof ServerLevel level) {
            WeatherOrganDart.get().tickle(level, this, player);
        }
        // SUCCESS is returned on both sides, while tickle runs only on the server.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        // Anything that is not a living entity, or not found, counts as no host.
        final LivingEntity h = this.host != null && level.getEntity(this.host) instanceof LivingEntity l ? l : null;
        if (h == null || !h.isAlive()) {
            // host lost (discard, death): the cloud dissipates instead of floating free.
            if (++this.lostHost > 5 && act() != SPENT) {
                dissolve(level);
            }
            // Without a host only SPENT keeps ticking, so its countdown can still reach dissolve;
            // every other act is frozen.
            if (act() != SPENT) {
                return;
            }
        } else {
            this.lostHost = 0;
            if (hostId() != h.getId()) {
                this.entityData.set(DATA_HOST, h.getId()); // host's entity id changed
            }

            // hover: drift toward the spot, face the tickler while giggling, the sneeze direction while sneezing, the host's view otherwise.
            final Vec3 want = hoverPoint(h, this.tickCount);
            // Covers 40 percent of the remaining gap each tick, easing in rather than snapping.
            final Vec3 at = this.position().lerp(want, 0.4);
            float target = h.getYHeadRot();
            final Entity by = this.tickler != null ? level.getPlayerByUUID(this.tickler) : null;
            if (act() == GIGGLE && by != null) {
                // atan2 gives a bearing in degrees from +x; subtracting 90 turns it into entity
                // yaw, where 0 faces +z.
                target = (float) (Mth.atan2(by.getZ() - this.getZ(), by.getX() - this.getX()) * Mth.RAD_TO_DEG) - 90f;
            } else if (act() == WINDUP || act() == SNEEZE) {
                target = (float) (Mth.atan2(this.sneezeDir.z, this.sneezeDir.x) * Mth.RAD_TO_DEG) - 90f;
            }
            // Turns more slowly during windup, at 0.25 of the gap per tick instead of 0.35.
            this.setYRot(Mth.rotLerp(act() == WINDUP ? 0.25f : 0.35f, this.getYRot(), target));
            this.setPos(at.x, at.y, at.z);
        }

        // Decrements only while positive and advances exactly when the count hits zero;
        // setAct(GIGGLE, 3) advances on the third tick after.
        if (this.actLeft > 0 && --this.actLeft == 0) {
            nextAct(level, h);
        }

        // An idle cloud puffs one particle every 10 ticks.
        if (this.tickCount % 10 == 0 && act() == IDLE) {
            level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.1, this.getZ(), 1, 0.2, 0.05, 0.2, 0d);
        }
    }

    /**
     * Called when an act's timer runs out; h is null only when the host is missing during SPENT.
     */
    private void nextAct(final ServerLevel level, final @Nullable LivingEntity h) {
        final WeatherOrganDart d = WeatherOrganDart.get();
        switch (act()) {
            case GIGGLE:
                setAct(WINDUP, Math.max(1, d.windupTicks.i()));
                if (WeatherOrganDart.get().organSounds.on()) {
                    MetaUtil.sound(level, this.position(), FwipSounds.SNEEZE_WINDUP.get(), this.getSoundSource(), 1f, 1.5f);
                }
                break;
            case WINDUP:
                setAct(SNEEZE, 8);
                // The sneeze fires only with a host and a pending weather; pending is cleared
                // either way so it cannot fire twice.
                if (h != null && this.pending != null) {
                    final Entity by = this.tickler != null ? level.getPlayerByUUID(this.tickler) : null;
                    d.sneeze(level, this, h, by, this.sneezeDir, this.pending);
                }
                this.pending = null;
                break;
            case SNEEZE, NOT_YET:
                // SNEEZE and NOT_YET end the same way: spend out if WeatherOrganDart reports the
                // host spent, otherwise go idle with no timer.
                if (h != null && d.spent(h)) {
                    spend();
                } else {
                    setAct(IDLE, 0);
                }
                break;
            case SPENT:
                dissolve(level);
                // cloudGone is skipped when the host is missing.
                if (h != null) {
                    d.cloudGone(h);
                }
                break;
            default:
                break;
        }
    }

    /** Poof: a burst of particles, an optional sound, then the cloud is gone. */
    void dissolve(final ServerLevel level) {
        // Reached from tick after the host has been gone too long and from nextAct at the end of
        // SPENT.
        level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.2, this.getZ(), 12, 0.3, 0.15, 0.3, 0.02);
        level.sendParticles(ParticleTypes.FALLING_WATER, this.getX(), this.getY(), this.getZ(), 6, 0.25, 0.05, 0.25, 0d);
        if (WeatherOrganDart.get().organSounds.on()) {
            MetaUtil.sound(level, this.position(), MetaSounds.ORGAN_POOF.get(), this.getSoundSource(), 0.8f, 1.2f);
        }
        this.discard();
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // Damage is always refused; an attack from an entity puffs particles, but only on even
        // ticks.
        if (source.getEntity() != null && this.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.2, this.getZ(), 4, 0.2, 0.1, 0.2, 0.02);
        }
        return false;
    }

    @Override
    public boolean isPickable() {
        // Stops being targetable once removed or spending out, so no further tickles land during
        // SPENT.
        return !this.isRemoved() && act() != SPENT;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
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
    public boolean ignoreExplosion(final Explosion explosion) {
        return true;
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
    public boolean isIgnoringBlockTriggers() {
        return true;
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
    protected void readAdditionalSaveData(final ValueInput input) {
        // Only the host UUID is restored; the act, timers, tickler and pending weather start from
        // their defaults.
        this.host = input.read("host", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        if (this.host != null) {
            output.store("host", UUIDUtil.CODEC, this.host);
        }
    }
}
