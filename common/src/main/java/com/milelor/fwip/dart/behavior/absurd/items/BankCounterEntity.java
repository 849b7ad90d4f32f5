package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.util.FwipRandom;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A display counter hovering beside a host that holds a knockback bank account. It follows
 * the host, turns toward the nearest player, and reacts to deposits, withdrawals, knocks and
 * empty presses with sounds, coin particles and synched stamps for the client.
 *
 * Hitting its button withdraws from the host's account; any other hit only knocks.
 *
 * Closes when the host dies, leaves, or no longer has an account. At most one is tracked
 * open per host.
 */
public class BankCounterEntity extends Entity implements TemporaryEntity {

    private static final EntityDataAccessor<Integer> DATA_HOST = SynchedEntityData.defineId(BankCounterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_BALANCE = SynchedEntityData.defineId(BankCounterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_SHAKE = SynchedEntityData.defineId(BankCounterEntity.class, EntityDataSerializers.BYTE);
    // Per-event game-time stamps, so the client sees each one-shot as a value change.
    private static final EntityDataAccessor<Integer> DATA_PRESS = SynchedEntityData.defineId(BankCounterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_DEPOSIT = SynchedEntityData.defineId(BankCounterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_KNOCK = SynchedEntityData.defineId(BankCounterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CLOSING = SynchedEntityData.defineId(BankCounterEntity.class, EntityDataSerializers.INT);

    public static final int CLOSE_TICKS = 12;

    /** Client FX id for a withdrawal, sent along with the host's id. */
    public static final Identifier FX_WITHDRAW = Fwip.id("knockback_bank_withdraw");

    /**
     * The button box in model pixels (1/16 block), relative to the entity's position and
     * before its yaw is applied.
     */
    public static final AABB BUTTON_PX = new AABB(-4.0, 14.5, -2.5, 4.0, 19.0, 5.5);

    /** At most one open counter per host. */
    private static final Map<UUID, BankCounterEntity> OPEN = new HashMap<>();

    private @Nullable UUID host;    // the host's UUID
    private float side;             // hover angle around the host, in radians
    // -1 while open; otherwise the number of ticks since closing began.
    private int closing = -1;

    public BankCounterEntity(EntityType<? extends BankCounterEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    // ---------------------------------------------------------------- registry

    /** Spawns a counter beside the host and registers it as the host's open one. */
    static BankCounterEntity open(ServerLevel level, LivingEntity host, float side) {
        // The counter is built with its host UUID, hover angle and synched host id set before
        // placeFor and addFreshEntity, because placeFor reads `side` and the client needs the host
        // id from the first sync.
        BankCounterEntity c = new BankCounterEntity(AbsurdItems.BANK_COUNTER.get(), level);
        c.host = host.getUUID();
        c.side = side;
        c.entityData.set(DATA_HOST, host.getId());
        Vec3 at = c.placeFor(host);
        // Face the nearest player within 24 blocks; with nobody near, take the host's facing.
        Player near = level.getNearestPlayer(at.x, at.y, at.z, 24.0, false);
        float yaw = near != null ? yawTo(at, near.position()) : host.getYRot();
        c.snapTo(at.x, at.y, at.z, yaw, 0f);
        // The map entry is written after the spawn. Any earlier entry for the same host is
        // overwritten, and the earlier counter is not closed here.
        level.addFreshEntity(c);
        OPEN.put(host.getUUID(), c);
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.5, at.z, 8, 0.3, 0.3, 0.3, 0.02);
        return c;
    }

    /** The host's open counter in the host's level, or null. */
    public static @Nullable BankCounterEntity of(LivingEntity host) {
        // A counter that is closing, or in another level than the host, gives null but keeps its
        // entry. Only removed counters are purged.
        BankCounterEntity c = OPEN.get(host.getUUID());
        if (c == null) return null;
        if (c.isRemoved() || c.closing >= 0 || c.level() != host.level()) {
            // The two-argument remove drops the entry only while it still maps to this counter, so
            // a newer counter for the host is kept.
            if (c.isRemoved()) OPEN.remove(host.getUUID(), c);
            return null;
        }
        return c;
    }

    /**
     * This drops every entry without closing or discarding any counter.
     */
    static void clearAll() {
        OPEN.clear();
    }

    // ---------------------------------------------------------------- synched

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: host -1 means none yet, closing -1 means open, and a stamp of 0 means the
        // event never happened.
        builder.define(DATA_HOST, -1);
        builder.define(DATA_BALANCE, 0f);
        builder.define(DATA_SHAKE, (byte) 0);
        builder.define(DATA_PRESS, 0);
        builder.define(DATA_DEPOSIT, 0);
        builder.define(DATA_KNOCK, 0);
        builder.define(DATA_CLOSING, -1);
    }

    public int hostId() {
        return entityData.get(DATA_HOST);
    }

    public float balance() {
        return entityData.get(DATA_BALANCE);
    }

    /** 0 still · 1 shaking · 2 rattling. */
    public int shake() {
        return entityData.get(DATA_SHAKE).intValue();
    }

    /** Tick stamps (negative = the empty press), 0 never; the HUD reacts to change. */
    public int pressTime() {
        return entityData.get(DATA_PRESS);
    }

    public int depositTime() {
        return entityData.get(DATA_DEPOSIT);
    }

    public int knockTime() {
        return entityData.get(DATA_KNOCK);
    }

    /** -1 while open; otherwise ticks since closing began. */
    public int closingAge() {
        return entityData.get(DATA_CLOSING);
    }

    // ---------------------------------------------------------------- behaviour

    /**
     * A game-time stamp, always positive so it can be negated and so 0 means "never".
     */
    private static int stamp(Level level) {
        // Masking to 30 bits and adding 1 gives a value from 1 to 2^30, so the negation fits an
        // int and is never 0. At game time 2^30 the mask gives 0, so the stamp wraps back to 1.
        return (int) (level.getGameTime() & 0x3FFFFFFF) + 1;
    }

    /** Where the counter wants to be: at angle `side` around the host, just outside its body, at hover height. */
    Vec3 placeFor(LivingEntity host) {
        KnockbackBankDart cfg = KnockbackBankDart.get();
        // Half of each width plus the gap leaves `counterGap` between the two boxes. With a host
        // width of 0.6, a gap of 0.3 and a counter width of 0.8, out = 0.3 + 0.3 + 0.4 = 1.0
        // block.
        double out = host.getBbWidth() * 0.5 + cfg.counterGap.d() + getBbWidth() * 0.5;
        return host.position().add(
                Math.cos(side) * out, cfg.hoverHeight.d(), Math.sin(side) * out);
    }

    /** Yaw that turns the counter's front toward `to`. */
    private static float yawTo(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // Subtracting 90° matches Minecraft yaw, where 0 faces +Z. A target due +Z gives atan2 =
        // 90°, so the yaw is 0. A target due +X gives a yaw of -90.
        return (float) (Mth.atan2(dz, dx) * (180.0F / (float) Math.PI)) - 90.0F;
    }

    /**
     * Refreshes the synched balance + shake stage from the host's account.
     */
    void update(ServerLevel level, BankAccount acc) {
        KnockbackBankDart cfg = KnockbackBankDart.get();
        double blocks = cfg.balanceBlocks(acc);
        entityData.set(DATA_BALANCE, (float) blocks);
        // Both thresholds are strict and rattle is tested first. Balance equal to `shakeAt` is
        // still stage 0.
        entityData.set(DATA_SHAKE, (byte) (blocks > cfg.rattleAt.d() ? 2
                : blocks > cfg.shakeAt.d() ? 1 : 0));
    }

    /** A deposit was booked: refresh, stamp the client, play the deposit sound and puff two
     *  coins. The stamp is unconditional; the sound only plays when bank sounds are on. */
    void deposited(ServerLevel level, BankAccount acc, double blocks) {
        update(level, acc);
        entityData.set(DATA_DEPOSIT, stamp(level));
        RandomSource r = FwipRandom.get(level);
        // Pitch rises with the size of the deposit, plus a small random wobble.
        float pitch = 0.9f + (float) Math.min(1.0, blocks / 20.0) * 0.7f
                + r.nextFloat() * 0.1f;
        // For example, a 10-block deposit gives a pitch of 1.25 to 1.35. At 20 blocks or more the
        // size part caps, giving 1.6 to 1.7.
        if (KnockbackBankDart.get().bankSounds.on())
            ItemsUtil.sound(level, position().add(0, 1, 0), ItemsSounds.BANK_DEPOSIT.get(), SoundSource.NEUTRAL, 0.9f, pitch);
        // Always two coins, whatever the amount.
        level.sendParticles(ItemsParticles.BANK_COIN.get(), getX(), getY() + 1.4, getZ(), 2, 0.15, 0.05, 0.15, 0.0);
    }

    /**
     * A withdrawal was paid out: refresh, stamp the press, play the withdraw sound, burst
     * coins off the top and send the withdraw FX for the host via {@link ItemsUtil#fx}.
     */
    void withdrew(ServerLevel level, BankAccount acc, double blocks, Vec3 dir, @Nullable Entity by) {
        update(level, acc);
        // A positive press stamp marks a paid withdrawal, and a negative one marks an empty press.
        entityData.set(DATA_PRESS, stamp(level));
        // The button centre is 16.75 px / 16 ≈ 1.047 blocks up.
        Vec3 top = position().add(0, 1.05, 0); // top of the counter, by the button
        if (KnockbackBankDart.get().bankSounds.on())
            ItemsUtil.sound(level, top, ItemsSounds.BANK_WITHDRAW.get(), SoundSource.NEUTRAL, 1.3f, 1);
        // Coin burst scaled by the amount withdrawn.
        int coins = Mth.clamp((int) Math.round(blocks), 4, 60);
        // For example, 2.4 blocks rounds to 2 and is raised to 4 coins, while 100 blocks is capped
        // at 60.
        level.sendParticles(ItemsParticles.BANK_COIN.get(), top.x, top.y, top.z,
                coins, 0.3, 0.15, 0.3, 0.25);
        // The FX is sent only when the host resolves in this level. The amount goes in tenths, so
        // 3.27 blocks is sent as 33.
        Entity host = hostEntity(level);
        if (host != null)
            ItemsUtil.fx(this, FX_WITHDRAW, host.getId(), top, dir, (int) Math.round(blocks * 10));
    }

    /** The button was pressed with nothing to withdraw. */
    void pressedEmpty(ServerLevel level) {
        // A negative stamp marks the empty press for the client.
        entityData.set(DATA_PRESS, -stamp(level));
        // An empty press refreshes neither balance nor shake. It only stamps and sounds.
        if (KnockbackBankDart.get().bankSounds.on())
            ItemsUtil.sound(level, position().add(0, 1.05, 0), ItemsSounds.BANK_EMPTY.get(), SoundSource.NEUTRAL, 1, 1);
    }

    /**
     * Close the counter: unregister it, play the close sound, and count {@link #CLOSE_TICKS}
     * before discarding. Only the first call does work. With `spill` and a balance left,
     * coins spill out once.
     */
    void close(ServerLevel level, boolean spill) {
        if (closing >= 0) return;
        // `closing` is set before anything else, so repeat calls return early and `of` stops
        // handing this counter out at once.
        closing = 0;
        entityData.set(DATA_CLOSING, 0);
        // The two-argument remove leaves a newer counter registered for the same host in place.
        if (host != null) OPEN.remove(host, this);
        if (KnockbackBankDart.get().bankSounds.on()) ItemsUtil.sound(level, position().add(0, 0.5, 0), ItemsSounds.BANK_CLOSE.get(), SoundSource.NEUTRAL, 1, 1);
        // The spill uses the synched balance from the last update, not a fresh read of the
        // account.
        if (spill && balance() > 0.05f && !spilled) {
            spilled = true;
            // For example, a balance of 1.2 spills 3 coins, and a balance of 75 spills 40.
            int coins = Mth.clamp(Math.round(balance()), 3, 40);
            level.sendParticles(ItemsParticles.BANK_COIN.get(), getX(), getY() + 1.0, getZ(), coins, 0.4, 0.2, 0.4, 0.2);
        }
    }

    private boolean spilled;

    private @Nullable Entity hostEntity(ServerLevel level) {
        return host == null ? null : level.getEntity(host);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server drives the counter. The client only reads the synched data.
        if (!(level() instanceof ServerLevel level)) return;

        // Closing: no follow/shake, just run out the timer and leave.
        if (closing >= 0) {
            // The synched age runs 1, 2, … up to CLOSE_TICKS, and the counter is discarded on the
            // tick it reaches 12.
            closing++;
            entityData.set(DATA_CLOSING, closing);
            if (closing >= CLOSE_TICKS) discard();
            return;
        }

        Entity h = hostEntity(level);
        // If the host UUID does not resolve in this level, the counter closes without a spill.
        // Coins spill only while the host entity is still present but dead.
        if (!(h instanceof LivingEntity host) || !host.isAlive()) {
            // Host gone or dead: close, spilling coins only when it died.
            close(level, h instanceof LivingEntity l && !l.isAlive());
            return;
        }
        if (KnockbackBankDart.account(host) == null) {
            // No account left: close quietly.
            close(level, false);
            return;
        }
        if (entityData.get(DATA_HOST).intValue() != host.getId()) {
            // Keep the synched host id current.
            entityData.set(DATA_HOST, host.getId());
        }

        // Follow the host, gliding by `followSpeed`; snap straight there when more than
        // 8 blocks away.
        Vec3 want = placeFor(host);
        double k = KnockbackBankDart.get().followSpeed.d();
        Vec3 now = position();
        // This moves a fraction k of the remaining gap each tick. With k = 0.25 and the target 4
        // blocks away, it moves 1 block. A k of 1 snaps and a k of 0 never moves.
        Vec3 next = now.add(want.subtract(now).scale(k));
        // 64 is 8 squared, checked against the squared distance.
        if (want.distanceToSqr(now) > (double) 64) next = want;
        setPos(next.x, next.y, next.z);

        // Turn toward the nearest player within 16 blocks, at most 8° per tick. Nobody in
        // range: hold the current facing.
        Player p = level.getNearestPlayer(getX(), getY(), getZ(), 16.0, false);
        if (p != null) {
            float want2 = yawTo(position(), p.position());
            // approachDegrees turns the short way across the ±180° wrap.
            float yaw = Mth.approachDegrees(getYRot(), want2, 8f);
            setYRot(yaw);
        }

        // Shake sounds by stage: a rattle every 8 ticks, a shake every 30.
        int shake = shake();
        if (shake == 2 && tickCount % 8 == 0) {
            if (KnockbackBankDart.get().bankSounds.on()) ItemsUtil.sound(level, position().add(0, 1, 0), ItemsSounds.BANK_RATTLE.get(), SoundSource.NEUTRAL, 0.8f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        } else if (shake == 1 && tickCount % 30 == 0 && KnockbackBankDart.get().bankSounds.on()) {
            ItemsUtil.sound(level, position().add(0, 1, 0), ItemsSounds.BANK_SHAKE.get(), SoundSource.NEUTRAL, 0.6f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
    }

    // ---------------------------------------------------------------- on damage

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Hits while closing or removed are ignored entirely: no knock and no press.
        if (closing >= 0 || this.isRemoved()) return false;
        Entity direct = source.getDirectEntity();
        Entity attacker = source.getEntity();

        // Two ways to press the button:
        //   • a projectile whose path crosses the button (when shots may press)
        //   • a direct melee hit whose look ray crosses the button
        // Anything else just knocks.
        boolean button = false;
        if (direct instanceof Projectile proj && KnockbackBankDart.get().shotsPress.on()) {
            // Sweep a short segment along the projectile's motion through its position.
            Vec3 v = proj.getDeltaMovement();
            // A projectile with no motion is swept straight down instead.
            Vec3 d = v.lengthSqr() > 1.0e-6 ? v.normalize() : new Vec3(0, -1, 0);
            // The 3-block segment is centred on the projectile's current position, so a shot
            // slightly before or past the box still counts.
            button = hitsButton(proj.position().subtract(d.scale(1.5)), proj.position().add(d.scale(1.5)));
        } else if (direct instanceof LivingEntity puncher && direct == attacker) {
            // A melee hit: cast the attacker's look ray (6 blocks) at the button.
            Vec3 eye = puncher.getEyePosition();
            button = hitsButton(eye, eye.add(puncher.getViewVector(1.0f).scale(6.0)));
        }

        Entity h = hostEntity(level);
        // A press with no living host resolved falls through to a plain knock.
        if (button && h instanceof LivingEntity target) {
            // Button pressed: withdraw from the host's account.
            KnockbackBankDart.get().withdraw(level, target, attacker);
        } else {
            // Any other hit only knocks.
            entityData.set(DATA_KNOCK, stamp(level));
            if (KnockbackBankDart.get().bankSounds.on())
                ItemsUtil.sound(level, position().add(0, 0.6, 0), ItemsSounds.BANK_KNOCK.get(), SoundSource.NEUTRAL, 1f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
        return false; // the counter never takes damage
    }

    /**
     * Whether the world-space segment `from`→`to` starts inside or crosses the button box
     * ({@link #BUTTON_PX} scaled to blocks) in this counter's current position and yaw.
     */
    public boolean hitsButton(Vec3 from, Vec3 to) {
        Vec3 a = toLocal(from);
        Vec3 b = toLocal(to);
        // Dividing by 16 gives the box in blocks: x from -0.25 to 0.25, y from 0.906 to 1.1875, z
        // from -0.156 to 0.344.
        AABB inflated = new AABB(
                BUTTON_PX.minX / 16, BUTTON_PX.minY / 16, BUTTON_PX.minZ / 16,
                BUTTON_PX.maxX / 16, BUTTON_PX.maxY / 16, BUTTON_PX.maxZ / 16);
        // Already inside the box, or the segment enters it: a press.
        if (inflated.contains(a)) return true;
        Optional<Vec3> hit = inflated.clip(a, b);
        return hit.isPresent();
    }

    /** `world` in the counter's local frame: relative to its position, with its yaw undone. */
    public Vec3 toLocal(Vec3 world) {
        Vec3 rel = world.subtract(position());
        // The world offset is projected onto the local x axis (cos yaw, sin yaw) and the local z
        // axis (-sin yaw, cos yaw); y is kept as is. At yaw 90, a point 1 block toward -X maps to
        // local (0, 0, 1).
        float yaw = getYRot() * (float) (Math.PI / 180.0);
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = Mth.cos(yaw), rz = Mth.sin(yaw);
        return new Vec3(rel.x * rx + rel.z * rz, rel.y, rel.x * fx + rel.z * fz);
    }

    /** The button's centre in world space on the current counter. */
    public Vec3 buttonCentre() {
        Vec3 c = BUTTON_PX.getCenter().scale(1.0 / 16);
        float yaw = getYRot() * (float) (Math.PI / 180.0);
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = Mth.cos(yaw), rz = Mth.sin(yaw);
        // This is the inverse of toLocal. The centre (0, 16.75, 1.5) px becomes (0, 1.047, 0.094)
        // blocks before rotation.
        return position().add(c.x * rx + c.z * fx, c.y, c.x * rz + c.z * fz);
    }

    // ---------------------------------------------------------------- trivial

    @Override
    public boolean isPickable() {
        // A closing counter can no longer be picked, so it stops taking hits.
        return closing < 0 && !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    /** Any removal drops this counter from the open map. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (host != null) OPEN.remove(host, this);
        super.remove(reason);
    }

    @Override
    public int lifetime() {
        return 0;
    }

    @Override
    public boolean savesToDisk() {
        // The counter is not saved with the chunk.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    public @Nullable UUID hostUuid() {
        return host;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing host reads as null, and a missing side reads as 0 radians.
        host = input.read("host", UUIDUtil.CODEC).orElse(null);
        side = input.getFloatOr("side", 0f);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The host key is omitted when the host is null.
        if (host != null) output.store("host", UUIDUtil.CODEC, host);
        output.putFloat("side", side);
    }
}
