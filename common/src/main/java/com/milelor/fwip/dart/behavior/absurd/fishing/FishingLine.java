package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A fishing line from its owner to whatever hangs off the far end, described
 * by its {@link #kind}. One live line per owner; a second cast cuts the first,
 * and so does a fresh sneak (see {@link #serverTick}).
 *
 * <p>The kinds:
 * <ul>
 *   <li>{@link #FLYING} - the dart is still in flight.</li>
 *   <li>{@link #MOB} - a hooked mob, pulled toward the reel while reeling.</li>
 *   <li>{@link #ANCHOR} - a dart held in place; reeling pulls the owner in.</li>
 *   <li>{@link #TERRAIN} - a dart stuck in a block; reeling builds strain
 *       until a {@link RealityChunk chunk} of terrain tears loose.</li>
 *   <li>{@link #MOON} - the dart is stored at the moon hook; reeling pulls
 *       up a lunar oddity.</li>
 *   <li>{@link #CHUNK} / {@link #CLOUD} - carried cargo.</li>
 * </ul>
 *
 * <p>The server keys {@link #SERVER_LINES} by owner UUID, the client keys
 * {@link #CLIENT_LINES} by the synced owner entity id.
 */
public class FishingLine extends Entity {
    public static final int FLYING = 0;
    public static final int MOB = 1;
    public static final int TERRAIN = 2;
    public static final int ANCHOR = 3;
    public static final int MOON = 4;
    public static final int CHUNK = 5;
    public static final int CLOUD = 6;

    /**
     * This is the owner's entity id, not a UUID; the client keys CLIENT_LINES by it. It is -1
     * before a cast.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER = SynchedEntityData.defineId(FishingLine.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.defineId(FishingLine.class, EntityDataSerializers.INT);
    /** The entity at the far end; {@code -1} when none. */
    private static final EntityDataAccessor<Integer> DATA_TARGET = SynchedEntityData.defineId(FishingLine.class, EntityDataSerializers.INT);
    /** The hooked mob's stuck-dart serial. */
    private static final EntityDataAccessor<Integer> DATA_SERIAL = SynchedEntityData.defineId(FishingLine.class, EntityDataSerializers.INT);
    /** The current line length. */
    private static final EntityDataAccessor<Float> DATA_LENGTH = SynchedEntityData.defineId(FishingLine.class, EntityDataSerializers.FLOAT);
    /** Whether the owner is reeling. */
    private static final EntityDataAccessor<Boolean> DATA_REELING = SynchedEntityData.defineId(FishingLine.class, EntityDataSerializers.BOOLEAN);
    /** Ticks of tension against a terrain hook; synced so the strain can be shown. */
    private static final EntityDataAccessor<Integer> DATA_STRAIN = SynchedEntityData.defineId(FishingLine.class, EntityDataSerializers.INT);
    /** Cast from the off hand. */
    private static final EntityDataAccessor<Boolean> DATA_OFFHAND = SynchedEntityData.defineId(FishingLine.class, EntityDataSerializers.BOOLEAN);
    /** Copied from the dart. */
    private static final EntityDataAccessor<Boolean> DATA_BARBED = SynchedEntityData.defineId(FishingLine.class, EntityDataSerializers.BOOLEAN);

    /** Live lines by owner UUID. */
    static final Map<UUID, FishingLine> SERVER_LINES = new HashMap<>();
    /**
     * Maps owner UUID to the last game tick the blowgun stays blocked.
     */
    static final Map<UUID, Long> SERVER_LATCH = new HashMap<>();
    public static final Map<Integer, FishingLine> CLIENT_LINES = new HashMap<>();

    /** Ticks the blowgun stays blocked after a line ends while reeling. */
    static final int LATCH_TIMEOUT = 100;
    /** Ticks a reel input stays valid. */
    static final int REEL_KEEPALIVE = 20;
    /** Visual key for the owner's line pose. */
    public static final String VISUAL = "fwip:fishing_line";

    private @Nullable Player owner;
    private @Nullable UUID ownerId;
    private InteractionHand hand = InteractionHand.MAIN_HAND;
    /** The hotbar slot that cast; {@code -1} off hand / unknown. */
    private int slot = -1;
    /** Last tick's sneak state; only a fresh sneak cuts the line. */
    private boolean sneakWas = true;

    // -- the far end --------------------------------------------------------
    /** The dart at the far end while it exists. */
    private @Nullable DartEntity dart;
    private @Nullable LivingEntity host;
    /**
     * Stays -1 until the stuck dart is found on the host.
     */
    private int serial = -1;
    /** Ticks spent waiting for the stuck dart to appear on a hooked mob. */
    private int pendingTicks;
    /** Land the host once it reaches the owner. */
    private boolean releaseOnArrival;
    private @Nullable RealityChunk cargo;
    /** The hooked block. */
    private @Nullable BlockPos hookPos;
    private Direction hookFace = Direction.UP;
    /** Set for fluid casts; blocks hooked by them hold as anchors and never tear. */
    boolean fluidCast;
    boolean inFluidLast;

    // -- MOON: the dart held at the moon hook -------------------------------
    private ItemStack stored = ItemStack.EMPTY;
    private AbstractArrow.Pickup storedPickup = AbstractArrow.Pickup.DISALLOWED;
    private double storedBonus;

    // -- runtime ------------------------------------------------------------
    /** Latest reel input from the owner's client. */
    private boolean reelInput;
    private long reelInputAt = Long.MIN_VALUE;
    /** Ticks of forced reeling left. */
    int forcedReel;
    /**
     * Server ticks since the line began; this drives the moon shimmer and the reel clicks.
     */
    private int age;
    private int cargoAge;
    /**
     * Set only by readAdditionalSaveData.
     */
    private boolean loadedFromDisk;
    /**
     * Once set, the line is retired; cut and finish check it so repeat calls do no more work.
     */
    private boolean ended;

    public FishingLine(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /** Begin a line; an existing one is cut. */
    static FishingLine cast(ServerLevel level, Player owner, InteractionHand hand, DartEntity dart) {
        FishingLine old = SERVER_LINES.get(owner.getUUID());
        // Cutting first returns what the old line held and frees its map entry before the new line
        // takes the key.
        if (old != null) old.cut(level);

        FishingLine line = new FishingLine(FishingContent.LINE.get(), level);
        line.owner = owner;
        line.ownerId = owner.getUUID();
        line.hand = hand;
        // Only a main-hand cast records a slot; -1 turns off the slot check in holdsBlowgun.
        line.slot = hand == InteractionHand.MAIN_HAND ? owner.getInventory().getSelectedSlot() : -1;
        // Starting from the owner's current sneak state means a sneak held while casting does not
        // cut the new line.
        line.sneakWas = owner.isShiftKeyDown();
        line.dart = dart;
        line.entityData.set(DATA_OWNER, owner.getId());
        line.entityData.set(DATA_TARGET, dart.getId());
        line.entityData.set(DATA_OFFHAND, hand == InteractionHand.OFF_HAND);
        line.setKind(FLYING);
        line.setPos(dart.position());
        // The starting length is the distance from the reel point to the dart, e.g. a dart 3
        // blocks out starts the line at 3.
        line.setLength((float) FishingPhysics.reelPoint(owner, 1f).distanceTo(dart.position()));
        level.addFreshEntity(line);
        SERVER_LINES.put(owner.getUUID(), line);
        // A fresh cast drops any stale latch. While the line lives, its SERVER_LINES entry blocks
        // the blowgun on its own.
        SERVER_LATCH.remove(owner.getUUID());
        DartDataManager.setVisual(owner, VISUAL, 1); // 1 = deployed, 2 = reeling

        level.playSound(null, owner.getX(), owner.getEyeY(), owner.getZ(),
                FishingSounds.LINE_OUT.get(), SoundSource.PLAYERS, 0.7f, 0.95f + FwipRandom.get(level).nextFloat() * 0.1f);
        return line;
    }

    /** The player's live line, or null. */
    public static @Nullable FishingLine of(Player p) {
        if (p.level().isClientSide()) return CLIENT_LINES.get(p.getId());
        return SERVER_LINES.get(p.getUUID());
    }

    /** The line that owns this dart, if any. */
    static @Nullable FishingLine ofDart(DartEntity d) {
        // A linear scan over every registered line.
        for (FishingLine l : SERVER_LINES.values()) {
            if (l.dart == d && !l.ended) return l;
        }
        return null;
    }

    /** Whether a live line has this mob hooked. */
    static boolean isHooked(LivingEntity e) {
        for (FishingLine l : SERVER_LINES.values()) {
            if (l.host == e && l.kind() == MOB && !l.ended) return true;
        }
        return false;
    }

    /** A live line, or a recent latch, blocks firing the blowgun. */
    static boolean blocksBlowgun(Player p) {
        if (SERVER_LINES.containsKey(p.getUUID())) return true;
        Long until = SERVER_LATCH.get(p.getUUID());
        if (until == null) return false;
        // The blowgun stays blocked while game time is at or below the stored tick. With a latch
        // at 1100, tick 1101 frees it and drops the entry here, since expired latches are only
        // removed when checked.
        if (p.level().getGameTime() > until) {
            SERVER_LATCH.remove(p.getUUID());
            return false;
        }
        return true;
    }

    /** The client's reel-tap packet targets the attached line. */
    static void onReelInput(ServerPlayer p, boolean reel) {
        // Letting go of the reel clears the latch even when there is no line. So the block only
        // outlasts the line while the reel is still held, or until LATCH_TIMEOUT runs out.
        if (!reel) SERVER_LATCH.remove(p.getUUID());
        FishingLine l = SERVER_LINES.get(p.getUUID());
        if (l == null || l.ended) return;
        l.reelInput = reel;
        // The timestamp gives the input a lifetime. reelingNow treats it as current for
        // REEL_KEEPALIVE ticks, so an input at tick 500 keeps reeling through tick 520 unless a
        // release arrives first.
        l.reelInputAt = p.level().getGameTime();
    }

    // -- hooking ------------------------------------------------------------

    /** Hooks a living target. */
    void hookMob(LivingEntity target) {
        // The dart entity is dropped here. The line then finds the matching stuck dart on the mob,
        // and the wait count starts from zero.
        this.host = target;
        this.serial = -1;
        this.pendingTicks = 0;
        this.dart = null;
        entityData.set(DATA_TARGET, target.getId());
        setKind(MOB);
        hookSound(target.position());
    }

    /**
     * The dart struck a block. Terrain hooks from non-fluid casts can be torn;
     * everything else holds as an anchor.
     */
    void hookBlock(DartEntity d, BlockPos pos, Direction face, boolean terrain) {
        this.dart = d;
        this.hookPos = pos.immutable();
        this.hookFace = face;
        entityData.set(DATA_TARGET, d.getId());
        // Blocks hooked by fluid casts always become anchors.
        setKind(terrain && !fluidCast ? TERRAIN : ANCHOR);
        hookSound(d.position());
    }

    /** Hooks a cloud chunk spawned at the dart. */
    void hookCloud(ServerLevel level, DartEntity d, FishingRealityDart c) {
        RealityChunk cloud = RealityChunk.cloud(level, d.position(), c.cloudSize.i(), d);
        level.addFreshEntity(cloud);
        this.cargo = cloud;
        this.cargoAge = 0;
        this.dart = null;
        entityData.set(DATA_TARGET, cloud.getId());
        setKind(CLOUD);
        Vec3 at = cloud.centre();
        level.sendParticles(FishingContent.CLOUD_WISP.get(), at.x, at.y, at.z, 16, 1.0, 0.3, 1.0, 0.02);
        level.playSound(null, at.x, at.y, at.z, FishingSounds.CLOUD_HOOK.get(), SoundSource.NEUTRAL, 1f, 1f);
        if (owner != null) level.playSound(null, owner.getX(), owner.getEyeY(), owner.getZ(),
                FishingSounds.CLOUD_HOOK.get(), SoundSource.PLAYERS, 0.5f, 1.2f);
    }

    /**
     * The moon hook: the dart is stored and removed, and the line's far end
     * stays at the hook point.
     */
    void hookMoon(ServerLevel level, DartEntity d, Vec3 at) {
        // One copy of the pickup stack is kept with its pickup rule and damage bonus, which is
        // enough for releaseHook to rebuild the dart.
        this.stored = d.getPickupItemStackOrigin().copyWithCount(1);
        this.storedPickup = d.pickup;
        this.storedBonus = d.damageBonus();
        // Barbed is synced and saved, then passed on when the dart is stuck in an oddity.
        entityData.set(DATA_BARBED, d.isBarbed());
        d.discard();
        this.dart = null;
        setPos(at);
        // There is no target entity: a moon line's far end is its own position.
        entityData.set(DATA_TARGET, -1);
        setKind(MOON);
        level.sendParticles(FishingContent.MOON_SHIMMER.get(), at.x, at.y + 0.05, at.z, 14, 0.5, 0.02, 0.5, 0.01);
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.05, at.z, 6, 0.15, 0.0, 0.15, 0.0);
        level.playSound(null, at.x, at.y, at.z, FishingSounds.MOON_HOOK.get(), SoundSource.NEUTRAL, 1f, 1f);
        if (owner != null) level.playSound(null, owner.getX(), owner.getEyeY(), owner.getZ(),
                FishingSounds.MOON_HOOK.get(), SoundSource.PLAYERS, 0.4f, 1.3f);
    }

    private void hookSound(Vec3 at) {
        if (level() instanceof ServerLevel level) {
            level.playSound(null, at.x, at.y, at.z, FishingSounds.HOOK.get(), SoundSource.NEUTRAL,
                    0.8f, 1f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
    }

    // -- synced state -------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, -1);
        builder.define(DATA_KIND, FLYING);
        builder.define(DATA_TARGET, -1);
        builder.define(DATA_SERIAL, -1);
        builder.define(DATA_LENGTH, 0f);
        builder.define(DATA_REELING, false);
        builder.define(DATA_STRAIN, 0);
        builder.define(DATA_OFFHAND, false);
        builder.define(DATA_BARBED, false);
    }

    public int kind() { return entityData.get(DATA_KIND); }
    /**
     * Any kind but TERRAIN zeroes the strain, so no leftover tension is shown or carried over.
     */
    void setKind(int k) {
        entityData.set(DATA_KIND, k);
        if (k != TERRAIN) entityData.set(DATA_STRAIN, 0);
    }
    public int ownerEntityId() { return entityData.get(DATA_OWNER); }
    public int targetId() { return entityData.get(DATA_TARGET); }
    public int serial() { return entityData.get(DATA_SERIAL); }
    public float length() { return entityData.get(DATA_LENGTH); }
    void setLength(float len) {
        // The length is only written when it moves by more than 0.001, so small float drift does
        // not resend synced data each tick.
        if (Math.abs(entityData.get(DATA_LENGTH) - len) > 0.001f) entityData.set(DATA_LENGTH, len);
    }
    public boolean reeling() { return entityData.get(DATA_REELING); }
    public int strain() { return entityData.get(DATA_STRAIN); }
    public boolean offhand() { return entityData.get(DATA_OFFHAND); }
    public boolean barbed() { return entityData.get(DATA_BARBED); }

    public @Nullable Player owner() { return owner; }
    public @Nullable LivingEntity host() { return host; }
    public @Nullable RealityChunk cargo() { return cargo; }
    public @Nullable DartEntity dart() { return dart; }
    /**
     * Also true for lines removed by other means, such as unloading.
     */
    public boolean isEnded() { return ended || isRemoved(); }

    // -- tick ---------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            if (loadedFromDisk) {
                // A moon line survived a restart. Its only content is the
                // stored dart, so return it and end the line.
                loadedFromDisk = false;
                releaseHook(level);
                ended = true;
                discard();
                return;
            }
            serverTick(level);
        } else {
            // The line re-registers every tick while alive; put replaces any older line under the
            // same owner id.
            if (isAlive()) CLIENT_LINES.put(ownerEntityId(), this);
        }
    }

    private void serverTick(ServerLevel level) {
        FishingRealityDart c = FishingRealityDart.get();
        // For a line that has already ended, finish only discards it.
        if (c == null || ended) { finish(level); return; }
        age++;

        Player o = owner;
        // If the owner is gone or in another level, the hook is released quietly, without the
        // twang that cut plays.
        if (o == null || o.isRemoved() || o.level() != level) {
            releaseHook(level);
            finish(level);
            return;
        }
        if (!o.isAlive() || o.isSpectator() || !holdsBlowgun(o)) {
            cut(level);
            return;
        }

        // Only a fresh sneak cuts; a held one does not.
        boolean sneak = o.isShiftKeyDown();
        if (sneak && !sneakWas) { cut(level); return; }
        sneakWas = sneak;

        Vec3 hook = serverHookPoint(level, c);
        if (ended) return;
        if (hook == null) { finish(level); return; }  // the hook is gone, the line is not worth keeping
        Vec3 reel = FishingPhysics.reelPoint(o, 1f);
        double dist = reel.distanceTo(hook);

        // Out of range: the line snaps.
        if (dist > c.maxLineLength.d()) { cut(level); return; }

        boolean reeling = reelingNow(level);
        if (reeling != reeling()) entityData.set(DATA_REELING, reeling);
        // Keep the owner's pose in step with reeling.
        int pose = reeling ? 2 : 1;
        if (DartDataManager.visual(o, VISUAL) != pose) DartDataManager.setVisual(o, VISUAL, pose);

        float len = length();
        float step = (float) c.reelSpeed.d();
        float min = (float) c.minLineLength.d();

        switch (kind()) {
            case FLYING -> len = (float) dist; // follow the dart out
            case MOB -> len = tickMob(level, c, o, reel, dist, len, reeling, step, min);
            case TERRAIN -> len = tickTerrain(level, c, o, dist, len, reeling, step, min);
            case ANCHOR -> len = tickAnchor(c, o, hook, dist, len, reeling, step, min);
            case MOON -> {
                // The line never shortens here; reeling pulls up an oddity.
                len = Math.max(len, (float) dist);
                if (reeling) emergeOddity(level, c, o);
                else if (age % 10 == 0) {
                    level.sendParticles(FishingContent.MOON_SHIMMER.get(), hook.x, hook.y + 0.03, hook.z,
                            2, 0.35, 0.0, 0.35, 0);
                }
            }
            case CHUNK -> len = tickChunk(level, c, o, dist); // carried: not line-bound
            case CLOUD -> len = tickCloud(level, c, o, reel, dist, len, reeling, step, min);
            default -> { }
        }
        // Any branch may have cut or finished the line, so stop before writing the length or
        // moving a discarded entity.
        if (ended) return;

        setLength(Math.max(0f, len));

        // Reel clicks while reeling, lower pitched when the line is taut.
        if (reeling && c.reelClickInterval.i() > 0 && age % c.reelClickInterval.i() == 0) {
            // The line counts as taut within 0.1 of its length.
            boolean taut = dist >= len - 0.1;
            level.playSound(null, o.getX(), o.getEyeY(), o.getZ(), FishingSounds.REEL.get(), SoundSource.PLAYERS,
                    0.45f, (taut ? 0.9f : 1.25f) + FwipRandom.get(level).nextFloat() * 0.1f);
        }

        // Seated on the endpoint so the connector draws hook to reel.
        // A moon line keeps its own position.
        Vec3 now = kind() == MOON ? position() : hook;
        // The line moves only when the endpoint shifted more than 0.001 blocks (1e-6 squared).
        if (now.distanceToSqr(position()) > 1.0E-6) setPos(now);
    }

    // -- liveness -----------------------------------------------------------

    private boolean holdsBlowgun(Player o) {
        if (!(o.getItemInHand(hand).getItem() instanceof BlowgunItem)) return false;
        // Switching away from the casting hotbar slot ends the line.
        return hand != InteractionHand.MAIN_HAND || slot < 0 || o.getInventory().getSelectedSlot() == slot;
    }

    private boolean reelingNow(ServerLevel level) {
        // Forced reeling takes precedence over client input and uses up one tick per call; the
        // method runs once per server tick.
        if (forcedReel > 0) { forcedReel--; return true; }
        return reelInput && level.getGameTime() - reelInputAt <= REEL_KEEPALIVE;
    }

    /**
     * Where the hook is right now, or {@code null} when the line is over.
     */
    private @Nullable Vec3 serverHookPoint(ServerLevel level, FishingRealityDart c) {
        return switch (kind()) {
            case FLYING, ANCHOR, TERRAIN -> {
                DartEntity d = dart;
                if (d == null || d.isRemoved()) yield null;
                yield FishingPhysics.dartNock(d, 1f);
            }
            case MOB -> {
                LivingEntity h = host;
                if (h == null || h.isRemoved() || !h.isAlive() || h.level() != level) yield null;
                // The serial is resolved once: it is the newest stuck fishing-reality dart whose
                // shooter is this owner. It is synced so the client draws to the same dart.
                if (serial < 0) {
                    StuckDart d = StuckDarts.newest(h, s -> s.dartType().equals(DartTypes.FISHING_REALITY.id())
                            && ownerId != null && ownerId.equals(s.shooterOrNull()));
                    if (d == null) {
                        // The dart is not stuck yet: anchor at the body for a
                        // few ticks, then give up.
                        yield ++pendingTicks > 3 ? null : h.position().add(0, h.getBbHeight() * 0.5, 0);
                    }
                    serial = d.serial();
                    entityData.set(DATA_SERIAL, serial);
                }
                StuckDart d = StuckDarts.bySerial(h, serial);
                if (d == null) yield null;   // the stuck dart is gone
                yield FishingPhysics.stuckAttach(h, d, 1f);
            }
            case MOON -> position();
            case CHUNK, CLOUD -> {
                RealityChunk k = cargo;
                if (k == null || k.isRemoved()) yield null;
                // Marks the cargo as held this tick.
                k.heldAt = level.getGameTime();
                yield k.hookPoint(1f);
            }
            default -> null;
        };
    }

    // -- reel verbs ---------------------------------------------------------

    /**
     * Reels a hooked mob: shortens the line and pulls the mob (or its mount)
     * toward the reel point.
     */
    private float tickMob(ServerLevel level, FishingRealityDart c, Player o,
                          Vec3 reel, double dist, float len, boolean reeling, float step, float min) {
        LivingEntity h = host;
        if (h == null) return len;

        // A player the owner may not harm cannot be reeled.
        if (h instanceof Player other && o instanceof Player p
                && other != p && !p.canHarmPlayer(other)) {
            cut(level);
            return len;
        }

        // Reeling shortens the line by step per tick, down to min. With len 6, step 0.5 and min
        // 1.5, one tick gives 5.5.
        if (reeling) len = Math.max(min, len - step);

        // An emerged oddity is landed once it is close enough.
        if (releaseOnArrival && dist <= c.oddityArrive.d() + h.getBbWidth() * 0.5) {
            landOddity(level, o, h);
            return len;
        }

        // Never pull the owner toward itself, nor a mount the owner shares.
        if (h == o) return len;
        Entity mover = h.getRootVehicle();
        if (mover == o.getRootVehicle()) return len;

        // The push is applied only on the side that is authoritative for the mover's motion.
        if (mover.isLocalInstanceAuthoritative()) {
            Vec3 pull = FishingPhysics.mobPull(c, h, reel, len, reeling);
            if (pull.lengthSqr() > 0) mover.push(pull);
        }
        return len;
    }

    /**
     * Lands an emerged oddity: its stuck dart is removed (and dropped at the
     * owner if it may be picked up), it is slowed, and the line ends.
     */
    private void landOddity(ServerLevel level, Player o, LivingEntity h) {
        // The serial can still be -1; then nothing is removed or dropped.
        StuckDart d = serial >= 0 ? StuckDarts.bySerial(h, serial) : null;
        if (d != null) {
            StuckDarts.remove(h, serial);
            // The dart drops at the owner only when the stored moon dart's pickup rule allowed it.
            if (storedPickup == AbstractArrow.Pickup.ALLOWED) {
                Block.popResource(level, o.blockPosition(), StuckDarts.itemOf(d));
            }
        }
        level.playSound(null, h.getX(), h.getY(), h.getZ(), FishingSounds.UNHOOK.get(), SoundSource.NEUTRAL, 0.8f, 1.1f);
        level.sendParticles(FishingContent.MOON_GLOW.get(), h.getX(), h.getY() + h.getBbHeight() * 0.5, h.getZ(),
                8, 0.3, 0.3, 0.3, 0.01);
        // The oddity keeps 20% of its velocity.
        h.setDeltaMovement(h.getDeltaMovement().scale(0.2));
        finish(level);
    }

    /**
     * Tension against rock: the strain climbs and the creak rings while the
     * line is taut and reeling, and tearing finishes in {@link #rip}.
     */
    private float tickTerrain(ServerLevel level, FishingRealityDart c, Player o,
                              double dist, float len, boolean reeling, float step, float min) {
        // Reeling shortens by step, but never more than half a block inside the current distance
        // and never below min; slack only lets the line grow. For example, dist 8, len 8 and step
        // 1 give max(7.5, 7) = 7.5.
        len = reeling ? Math.max(min, Math.max((float) dist - 0.5f, len - step)) : Math.max(len, (float) dist);
        int strain = strain();
        // The line counts as taut within 0.05 of its length, and strain then rises by one per
        // tick. Once slack, strain 7 falls to 5, 3, 1 and then 0.
        if (reeling && dist >= len - 0.05) {
            strain++;
            // The creak sounds only on the first strained tick; chips follow on every second tick.
            if (strain == 1 && hookPos != null) {
                level.playSound(null, hookPos, FishingSounds.CREAK.get(), SoundSource.BLOCKS,
                        0.9f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
            }
            if (hookPos != null && strain % 2 == 0) {
                // Block chips from the strained block.
                BlockState s = level.getBlockState(hookPos);
                if (!s.isAir()) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        hookPos.getX() + 0.5, hookPos.getY() + 0.5, hookPos.getZ() + 0.5,
                        4, 0.45, 0.45, 0.45, 0.02);
            }
            // At ripTension the strain is reset and the terrain torn. The current distance becomes
            // the length, since the far end is now cargo or an anchor.
            if (strain >= c.ripTension.i()) { entityData.set(DATA_STRAIN, 0); rip(level, c, o); return (float) dist; }
        } else if (strain > 0) {
            strain = Math.max(0, strain - 2); // slack bleeds the tension off fast
        }
        entityData.set(DATA_STRAIN, strain);
        return len;
    }

    /**
     * Tears a chunk of terrain loose at the hook and makes it the line's
     * cargo; the dart goes with the chunk. If nothing can be torn, the hook
     * holds as an anchor.
     */
    void rip(ServerLevel level, FishingRealityDart c, Player o) {
        DartEntity d = dart;
        BlockPos at = hookPos;
        if (d == null || at == null) return;
        List<TerrainRip.Piece> pieces = TerrainRip.fill(level, at, hookFace, o,
                c.chunkWidth.i(), c.chunkDepth.i());
        if (pieces.isEmpty()) { setKind(ANCHOR); return; } // it held, nothing comes
        TerrainRip.remove(level, pieces, o);

        RealityChunk chunk = RealityChunk.terrain(level, pieces, d);
        // Launch the chunk toward the owner, with some lift.
        Vec3 target = o.position().add(0, o.getBbHeight() * 0.55, 0);
        Vec3 to = target.subtract(chunk.centre());
        // The chunk aims at 0.25 per tick toward the owner, plus chunkLift upward. An offset
        // shorter than 0.001 blocks gets lift only.
        chunk.setDeltaMovement((to.lengthSqr() > 1.0E-6 ? to.normalize().scale(0.25) : Vec3.ZERO)
                .add(0, c.chunkLift.d(), 0));
        level.addFreshEntity(chunk);

        cargo = chunk;
        cargoAge = 0;
        dart = null;
        entityData.set(DATA_TARGET, chunk.getId());
        setKind(CHUNK);

        Vec3 m = chunk.centre();
        level.playSound(null, m.x, m.y, m.z, FishingSounds.RIP.get(), SoundSource.BLOCKS,
                1f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
    }

    /**
     * Flies the torn chunk home. It breaks apart on arrival, or wherever it is
     * once {@code chunkMaxFlight} ticks have passed.
     */
    private float tickChunk(ServerLevel level, FishingRealityDart c, Player o, double dist) {
        RealityChunk k = cargo;
        if (k == null) return (float) dist;
        cargoAge++;

        Vec3 target = o.position().add(0, o.getBbHeight() * 0.55, 0);
        // The arrival radius grows with the chunk: a chunk 3 wide gives 1 + 1.5 = 2.5 blocks.
        double arrive = 1.0 + Math.max(k.sizeX(), k.sizeZ()) * 0.5;
        if (k.centre().distanceTo(target) <= arrive || cargoAge > c.chunkMaxFlight.i()) {
            // Home, or out of flight time: break it at the owner when close,
            // otherwise where it is.
            boolean home = k.centre().distanceTo(target) <= arrive + 0.5;
            BlockPos drop = home ? o.blockPosition() : BlockPos.containing(k.centre());
            k.breakInto(level, home ? o.position() : k.centre(), o, drop);
            finish(level);
            return (float) dist;
        }
        k.flyToward(target, c.chunkSpeed.d(), 0.2);
        return (float) dist;
    }

    /**
     * The reel tows the cloud; once close, cloud blocks are placed near the
     * owner and the dart drops there (the cloud dissolves if nothing was placed).
     */
    private float tickCloud(ServerLevel level, FishingRealityDart c, Player o,
                            Vec3 reel, double dist, float len, boolean reeling, float step, float min) {
        RealityChunk k = cargo;
        if (k == null) return len;

        if (reeling) len = Math.max(min, len - step);
        k.anchor = reel;
        k.lineLength = len;

        double arrive = c.cloudArrive.d();
        // Two conditions must hold: the line is reeled down to cloudArrive, and the cloud itself
        // is within one extra block of the reel point.
        if (len <= arrive && k.centre().distanceTo(reel) <= arrive + 1.0) {
            BlockPos centre = CloudChunks.centre(level, o, c.cloudPlaceReach.d());
            List<BlockPos> placed = CloudChunks.place(level, o, centre, c.cloudSize.i(), c.cloudLifetime.i());
            k.dropDartAt(level, o.blockPosition());
            // The dart drops whether or not blocks were placed. With none placed the cloud
            // dissolves; otherwise it is simply removed.
            if (placed.isEmpty()) k.dissolve(level, false);
            else k.discard();
            finish(level);
        }
        return len;
    }

    /**
     * Reeling toward an anchored dart pulls the owner (or their mount) in
     * ({@link FishingPhysics#anchorPull}).
     */
    private float tickAnchor(FishingRealityDart c, Player o, Vec3 hook, double dist,
                             float len, boolean reeling, float step, float min) {
        if (!reeling) return Math.max(len, (float) dist); // released: swing free
        // When reeling, the length stays within one block of the current distance and never drops
        // below min. For example, dist 10, len 10 and step 0.4 give max(9, 9.6) = 9.6.
        len = Math.max(min, Math.max((float) dist - 1.0f, len - step));

        Entity mover = o.getRootVehicle();
        if (mover.isLocalInstanceAuthoritative()) {
            Vec3 pull = FishingPhysics.anchorPull(c, mover, hook, len);
            if (pull.lengthSqr() > 0) mover.push(pull);
        }
        return len;
    }

    /**
     * Reeling a moon hook pulls up a lunar oddity, which is then reeled like
     * any hooked mob and landed on arrival.
     */
    private void emergeOddity(ServerLevel level, FishingRealityDart c, Player o) {
        Vec3 at = position();
        LunarOddity oddity = FishingContent.ODDITY.get().create(level, EntitySpawnReason.TRIGGERED);
        // This cut runs while the kind is still MOON and the stored dart is still set, so
        // releaseHook drops the dart at the hook and it is not lost.
        if (oddity == null) { cut(level); return; }
        RandomSource r = FwipRandom.get(level);
        oddity.snapTo(at.x, at.y + 0.1, at.z, r.nextFloat() * 360f, 0f);
        oddity.setDeltaMovement(0, 0.12, 0);
        level.addFreshEntity(oddity);

        // Stick the dart in the oddity so the mob branch can reel it.
        StuckDart d = StuckDarts.add(oddity, DartTypes.FISHING_REALITY, barbed(),
                oddity.position().add(0, oddity.getBbHeight() * 0.25, 0), new Vec3(0, 1, 0), o);
        serial = d.serial();
        entityData.set(DATA_SERIAL, serial);
        host = oddity;
        releaseOnArrival = true;

        // The stored dart now rides the oddity; the line becomes a mob line.
        stored = ItemStack.EMPTY;
        entityData.set(DATA_TARGET, oddity.getId());
        setKind(MOB);

        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.1, at.z, 20, 0.4, 0.05, 0.4, 0.1);
        level.sendParticles(ParticleTypes.BUBBLE, at.x, at.y - 0.3, at.z, 12, 0.3, 0.2, 0.3, 0.05);
        level.sendParticles(FishingContent.MOON_SHIMMER.get(), at.x, at.y + 0.2, at.z, 20, 0.5, 0.3, 0.5, 0.02);
        level.playSound(null, at.x, at.y, at.z, FishingSounds.ODDITY_EMERGE.get(), SoundSource.NEUTRAL, 1f, 1f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.6f, 1f);
    }

    // -- teardown -----------------------------------------------------------

    /**
     * The line snaps: a twang, anything the line holds is returned, and the
     * line ends.
     */
    void cut(ServerLevel level) {
        // A second cut does nothing, so there is no second twang or release.
        if (ended) return;
        Vec3 at = position();
        level.playSound(null, at.x, at.y, at.z, FishingSounds.TWANG.get(), SoundSource.PLAYERS, 0.8f, 1f);
        // 16 is 4 blocks squared; beyond that the owner also hears the twang at their own
        // position.
        if (owner != null && owner.distanceToSqr(at) > 16) {
            // The tip snapping is something a distant angler wants to hear.
            level.playSound(null, owner.getX(), owner.getEyeY(), owner.getZ(),
                    FishingSounds.TWANG.get(), SoundSource.PLAYERS, 0.8f, 1.1f);
        }
        // releaseHook runs before finish so it still sees the current kind and cargo.
        releaseHook(level);
        finish(level);
    }

    /**
     * Returns what the line holds: a stored moon dart drops as a dart entity
     * at the line, and carried cargo is let go.
     */
    private void releaseHook(ServerLevel level) {
        switch (kind()) {
            case MOON -> {
                if (!stored.isEmpty()) {
                    Vec3 at = position();
                    DartEntity d = new DartEntity(level, at.x, at.y, at.z, stored.copy());
                    d.pickup = storedPickup;
                    d.setDamageBonus(storedBonus);
                    // After a restart the owner is null and the returned dart has no owner.
                    if (owner != null) d.setOwner(owner);
                    d.setDeltaMovement(0, -0.05, 0);
                    level.addFreshEntity(d);
                    stored = ItemStack.EMPTY;
                }
            }
            // Cargo is let go only if it still exists.
            case CHUNK, CLOUD -> { if (cargo != null && !cargo.isRemoved()) cargo.letGo(level); }
            default -> { }
        }
    }

    /** Retire the live entry and remove. Safe to call more than once. */
    void finish(ServerLevel level) {
        // A repeat call only makes sure the entity is removed.
        if (ended) { if (!isRemoved()) discard(); return; }
        ended = true;
        if (ownerId != null) {
            // A line ended while reeling keeps the blowgun blocked for a
            // while, so the reel input does not turn into a shot.
            if (reeling() || reelInput) SERVER_LATCH.put(ownerId, level.getGameTime() + LATCH_TIMEOUT);
            // The two-argument remove only drops the entry while it still maps to this line, so
            // retiring an old line never unregisters a newer one for the same owner.
            SERVER_LINES.remove(ownerId, this);
        }
        // The pose is cleared only when the owner has no line left registered.
        if (owner != null && SERVER_LINES.get(owner.getUUID()) == null) {
            DartDataManager.clearVisual(owner, VISUAL);
        }
        discard();
    }

    @Override
    public void onRemoval(Entity.RemovalReason reason) {
        super.onRemoval(reason);
        // Covers removal by any path, such as unloading or killing. The value match leaves a newer
        // line under the same key in place.
        if (level().isClientSide()) CLIENT_LINES.remove(ownerEntityId(), this);
        else if (ownerId != null) SERVER_LINES.remove(ownerId, this);
    }

    // -- entity plumbing ----------------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) { return false; }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) { return false; }

    @Override
    public boolean isIgnoringBlockTriggers() { return true; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 96.0 * 96.0; }

    // -- persistence: a line only outlives a restart holding a moon dart ----

    @Override
    public boolean shouldBeSaved() {
        // Only moon lines holding a stored dart are saved; every other line is dropped on unload.
        return kind() == MOON && !ended && !stored.isEmpty() && super.shouldBeSaved();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (!stored.isEmpty()) output.store("dart", ItemStack.CODEC, stored);
        // The pickup enum is saved by name.
        output.putString("pickup", storedPickup.name());
        output.putDouble("dart_bonus", storedBonus);
        output.putBoolean("barbed", barbed());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        stored = input.read("dart", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        try {
            // Unknown or missing names fall back to DISALLOWED.
            storedPickup = AbstractArrow.Pickup.valueOf(input.getStringOr("pickup", "DISALLOWED"));
        } catch (IllegalArgumentException ignored) {
            storedPickup = AbstractArrow.Pickup.DISALLOWED;
        }
        storedBonus = input.getDoubleOr("dart_bonus", 0.0);
        entityData.set(DATA_BARBED, input.getBooleanOr("barbed", false));
        // The kind is not saved; only moon lines ever are, so it is restored as MOON.
        entityData.set(DATA_KIND, MOON);
        loadedFromDisk = true; // ended on the first tick, returning the dart
    }

    // -- package-private access ---------------------------------------------

    /** A snapshot of the live server lines. */
    static List<FishingLine> serverLines() {
        // Returns a copy so callers can cut or finish lines while looping. Both remove entries
        // from SERVER_LINES, and removing from the live HashMap during iteration would throw.
        return new ArrayList<>(SERVER_LINES.values());
    }

    /** Forces reeling for at least the given number of ticks. */
    void reelFor(int ticks) { forcedReel = Math.max(forcedReel, ticks); }

    @Nullable BlockPos hookPos() { return hookPos; }

    /** Drops all server-side line and latch state. */
    static void clearAll() {
        // Only the maps are cleared; the line entities themselves are left as they are.
        SERVER_LINES.clear();
        SERVER_LATCH.clear();
    }
}
