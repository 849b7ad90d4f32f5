/*
 * Runs the server-side life of a ghost that rises where a mob stood, hovers by a player and grants
 * or keeps the mob's saved loot depending on whether a timed favour is completed. The static rise
 * factory builds and spawns it, and tick then drives a byte phase from RISING to ASKING and on to
 * THANKS or BOO, each of which ends in discard. While ASKING, asking() counts the clock down and
 * hands off to one checker per favour, and every checker ends in success or fail, which both guard
 * on phase so only the first outcome takes effect. Display values are mirrored into synced data
 * for the client, while targets, culprit, jump baseline and flags live only on the server and go
 * through save data. A static weak set of asking ghosts lets the explosion hook reach them.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossKit;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.TrophyData;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageSounds;
import com.milelor.fwip.dart.behavior.absurd.terrain.ComicPop;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.speech.Speech;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Unfinished Business's ghost: a figure wearing a slain mob's trophy that hovers beside a
 * player and asks for a favour. Finish it before the clock runs out and it hands back the
 * mob's loot as a thank-you; miss the deadline and it boos and fades, keeping the loot
 * unless the operator says otherwise.
 *
 * Favours: shoot targets, see the culprit killed, feed it cake, gather feathers, jump a
 * number of times, or witness an explosion. Progress is reported through speech.
 *
 * Display state lives in synced data so the client can render it; long-lived references
 * (asked player, culprit) are UUIDs.
 */
public class UnfinishedGhostEntity extends LivingEntity implements TemporaryEntity {
    // ---- synced data -------------------------------------------------------------------

    private static final EntityDataAccessor<ItemStack> DATA_LOOK =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Holds the Favour ordinal as a byte; favour() turns it back into the enum with
     * Favour.byOrdinal.
     */
    private static final EntityDataAccessor<Byte> DATA_FAVOUR =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_PROGRESS =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GOAL =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TIME =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TIME_TOTAL =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.INT);
    /**
     * Network entity id of the asked player, not its UUID, so the client can find the entity; -1
     * means nobody has been asked yet.
     */
    private static final EntityDataAccessor<Integer> DATA_ASKED =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.INT);
    /**
     * Width and height are copied from the source mob, and getDefaultDimensions reads them so the
     * ghost's box matches that mob's size.
     */
    private static final EntityDataAccessor<Float> DATA_WIDTH =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.defineId(UnfinishedGhostEntity.class, EntityDataSerializers.FLOAT);

    // ---- phases ------------------------------------------------------------------------

    public static final byte RISING = 0;
    /**
     * ASKING is the only phase in which the clock runs, the ghost can be picked and success or
     * fail are accepted.
     */
    public static final byte ASKING = 1;
    public static final byte THANKS = 2;
    public static final byte BOO = 3;

    /**
     * Durations are counted in phaseTicks; at 20 ticks per second the rise takes 1 s, thanks 2.5 s
     * and boo 1.5 s.
     */
    public static final int RISE_TICKS = 20;
    public static final int THANKS_TICKS = 50;
    public static final int BOO_TICKS = 30;

    /** Tag marking a summoned butcher, so cleanup can remove it. */
    public static final String BUTCHER_TAG = "fwip_unfinished_butcher";

    /** Ghosts currently asking, so explosions can find them. Weakly held. */
    private static final Set<UnfinishedGhostEntity> ACTIVE =
            Collections.newSetFromMap(new WeakHashMap<>());

    // ---- state -------------------------------------------------------------------------

    private final List<ItemStack> loot = new ArrayList<>();
    /**
     * JUMPS is only a placeholder until rise or readAdditionalSaveData sets the real favour.
     */
    private Favour favour = Favour.JUMPS;
    private @Nullable UUID asked;
    /**
     * Counts down once per ASKING tick, and the tick it reaches zero calls fail, which ends
     * ASKING.
     */
    private int timeLeft;
    /**
     * Reset to 0 by setPhase and raised once per tick; it drives animations and the modulo
     * throttles on periodic work.
     */
    private int phaseTicks;
    private @Nullable UUID culprit;
    private final List<Vec3> targets = new ArrayList<>();
    /**
     * Bit mask of shot targets: bit i is set when target i is hit, so progress is its bit count.
     */
    private int targetHits;
    private int progress;
    /**
     * A value of -1 means the jump baseline has not yet been read from the player's stats.
     */
    private int jumpBase = -1;
    /**
     * The mob's position at rise: the anchor of the rise animation, the hover spot when no player
     * is around and the butcher's fallback spot.
     */
    private Vec3 home = Vec3.ZERO;
    private boolean spokeAsk;
    private boolean reminded;
    private boolean sawExplosion;
    /**
     * Block of the cake being nibbled; while set, drift parks the ghost over it instead of beside
     * the player.
     */
    private @Nullable BlockPos eating;
    /**
     * One slot per target index, matching targets and the bits of targetHits.
     */
    private final GhostTargetEntity[] liveTargets = new GhostTargetEntity[3];
    /**
     * Starts at 0, so the first --biteTimer gives -1 and the first bite lands as soon as the ghost
     * is close enough.
     */
    private int biteTimer;
    /**
     * Starting at half of Long.MIN_VALUE keeps gameTime - lastRepeat from overflowing while still
     * exceeding 40, so the first click always repeats the request.
     */
    private long lastRepeat = Long.MIN_VALUE / 2;

    /**
     * Without physics or gravity the ghost passes through blocks, and tick positions it directly
     * with setPos.
     */
    public UnfinishedGhostEntity(EntityType<? extends UnfinishedGhostEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /** Conjure a ghost wearing {@code mob}'s trophy and holding its saved {@code loot}, at the mob's position. */
    static UnfinishedGhostEntity rise(ServerLevel level, Mob mob, List<ItemStack> loot,
                                      @Nullable Player asked) {
        // Builds a display stack of the trophy item carrying the mob's name and data; the client
        // renders the ghost from this synced stack.
        UnfinishedBusinessDart d = UnfinishedBusinessDart.get();
        UnfinishedGhostEntity g = new UnfinishedGhostEntity(AbsurdMeta.GHOST.get(), level);
        ItemStack look = new ItemStack(BossKit.TROPHY_ITEM.get());
        look.set(BossKit.TROPHY_DATA.get(), TrophyData.of(mob.getName(), mob));
        g.entityData.set(DATA_LOOK, look);
        g.entityData.set(DATA_WIDTH, mob.getBbWidth());
        g.entityData.set(DATA_HEIGHT, mob.getBbHeight());
        // Called after the size is set so the server-side bounding box already matches the mob
        // before spawning.
        g.refreshDimensions();
        // Favour.of picks a favour for this mob type, and d.allowed then filters it against what
        // the configuration permits.
        g.favour = d.allowed(Favour.of(level.getServer(), mob.getType()));
        g.entityData.set(DATA_FAVOUR, (byte) g.favour.ordinal());
        // Empty stacks are dropped and the rest are copied, so later changes to the caller's list
        // do not reach the ghost's loot.
        for (ItemStack s : loot) {
            if (!s.isEmpty()) {
                g.loot.add(s.copy());
            }
        }
        g.home = mob.position();
        g.asked = asked != null ? asked.getUUID() : null;
        // Time left and time total start equal, so the remaining fraction begins at 1.
        g.timeLeft = d.favourTime(g.favour);
        g.entityData.set(DATA_TIME, g.timeLeft);
        g.entityData.set(DATA_TIME_TOTAL, g.timeLeft);
        g.entityData.set(DATA_GOAL, d.goal(g.favour));
        g.snapTo(mob.getX(), mob.getY(), mob.getZ(), mob.getYRot(), 0);
        g.yBodyRot = g.yHeadRot = mob.getYRot();
        // The phase is still the defined default RISING; asked may be null, in which case asking()
        // adopts the nearest player later.
        level.addFreshEntity(g);
        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(MetaParticles.GHOST_WISP.get(), c.x, c.y, c.z, 20,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.4, mob.getBbWidth() * 0.4, 0.05);
        level.sendParticles(ParticleTypes.SOUL, c.x, c.y, c.z, 6,
                mob.getBbWidth() * 0.3, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.3, 0.02);
        if (UnfinishedBusinessDart.get().ghostSounds.on()) {
            MetaUtil.sound(level, c, MetaSounds.UB_RISE.get(), SoundSource.NEUTRAL, 1f, 1f);
        }
        return g;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // GOAL and TIME_TOTAL default to 1 rather than 0, which keeps any progress or time ratio
        // built from them nonzero in the denominator.
        builder.define(DATA_LOOK, ItemStack.EMPTY);
        builder.define(DATA_FAVOUR, (byte) Favour.JUMPS.ordinal());
        builder.define(DATA_PHASE, RISING);
        builder.define(DATA_PROGRESS, 0);
        builder.define(DATA_GOAL, 1);
        builder.define(DATA_TIME, 0);
        builder.define(DATA_TIME_TOTAL, 1);
        builder.define(DATA_ASKED, -1);
        builder.define(DATA_WIDTH, 0.6f);
        builder.define(DATA_HEIGHT, 1.8f);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_WIDTH.equals(key) || DATA_HEIGHT.equals(key)) {
            refreshDimensions();   // size is authoritative on the server; the client learns it here
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Size comes from synced data, so server and client agree once DATA_WIDTH and DATA_HEIGHT
        // arrive.
        return EntityDimensions.scalable(entityData.get(DATA_WIDTH), entityData.get(DATA_HEIGHT));
    }

    // ---- accessors ---------------------------------------------------------------------

    public @Nullable TrophyData look() {
        // Returns null when the stack carries no trophy data, as with the EMPTY default before
        // rise sets a look.
        return entityData.get(DATA_LOOK).get(BossKit.TROPHY_DATA.get());
    }

    public Favour favour() {
        return Favour.byOrdinal(entityData.get(DATA_FAVOUR));
    }

    public byte phase() {
        return entityData.get(DATA_PHASE);
    }

    public int progress() {
        return entityData.get(DATA_PROGRESS);
    }

    public int goal() {
        return entityData.get(DATA_GOAL);
    }

    public int timeLeft() {
        return entityData.get(DATA_TIME);
    }

    public int timeTotal() {
        return entityData.get(DATA_TIME_TOTAL);
    }

    /**
     * Reads the synced id, so it also works on the client, where askedUuid stays null because
     * asked is never synced.
     */
    public int askedId() {
        return entityData.get(DATA_ASKED);
    }

    public @Nullable UUID askedUuid() {
        return asked;
    }

    public @Nullable UUID culpritUuid() {
        return culprit;
    }

    /** Held loot (read-only). */
    public List<ItemStack> heldLoot() {
        return Collections.unmodifiableList(loot);
    }

    /**
     * Resetting phaseTicks makes each phase's animation and timing start from zero.
     */
    private void setPhase(byte p) {
        entityData.set(DATA_PHASE, p);
        phaseTicks = 0;
    }

    /**
     * Keeps the server field and the synced value in step; the favour checkers read the field and
     * the client reads the synced copy.
     */
    private void setProgress(int p) {
        progress = p;
        entityData.set(DATA_PROGRESS, p);
    }

    // ---- ticking -----------------------------------------------------------------------

    @Override
    public void tick() {
        // Zeroing the motion after super.tick keeps knockback or pushes from moving it, so setPos
        // alone decides where it is.
        super.tick();
        setDeltaMovement(Vec3.ZERO);
        Level lvl = level();
        if (!(lvl instanceof ServerLevel level)) {
            return;   // render purely from the synced fields
        }
        // Raised before the switch, so the first tick of a phase sees 1.
        phaseTicks++;
        switch (phase()) {
            case RISING -> {
                // Smoothstep rise out of nothing so the reveal is felt, not popped in.
                float p = Mth.clamp(phaseTicks / (float) RISE_TICKS, 0f, 1f);
                float e = p * p * (3f - 2f * p);
                setPos(home.x, home.y + UnfinishedBusinessDart.get().hoverHeight.d() * e, home.z);
                if (phaseTicks % 3 == 0) {
                    wisp(level, 2);
                }
                if (phaseTicks >= RISE_TICKS) {
                    // begin switches to ASKING, whose setPhase resets phaseTicks for that phase.
                    begin(level);
                }
            }
            case ASKING -> asking(level);
            case THANKS -> {
                // Each thanks tick lifts it by 0.06 plus 0.004 per elapsed tick; over 50 ticks
                // that is 3 + 0.004 × 1275 = 8.1 blocks before discard.
                setPos(getX(), getY() + 0.06 + phaseTicks * 0.004, getZ());
                if (phaseTicks % 2 == 0) {
                    level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + getBbHeight() * 0.5, getZ(),
                            1, getBbWidth() * 0.3, getBbHeight() * 0.3, getBbWidth() * 0.3, 0.01);
                }
                if (phaseTicks == 20 && UnfinishedBusinessDart.get().ghostSounds.on()) {
                    MetaUtil.sound(level, position(), MetaSounds.UB_ASCEND.get(), SoundSource.NEUTRAL, 1f, 1f);
                }
                if (phaseTicks >= THANKS_TICKS) {
                    discard();
                }
            }
            case BOO -> {
                // Sinks 0.05 per tick, 1.5 blocks over the 30 boo ticks.
                setPos(getX(), getY() - 0.05, getZ());
                if (phaseTicks % 3 == 0) {
                    wisp(level, 1);
                }
                if (phaseTicks >= BOO_TICKS) {
                    discard();
                }
            }
        }
    }

    /**
     * Puffs n wisps near the feet, spread by a third of the width.
     */
    private void wisp(ServerLevel level, int n) {
        level.sendParticles(MetaParticles.GHOST_WISP.get(), getX(), getY() + 0.1, getZ(), n,
                getBbWidth() * 0.3, 0.05, getBbWidth() * 0.3, 0.01);
    }

    /**
     * Registers in ACTIVE so explosions can reach it, and asks at once if the stored player is in
     * this level; otherwise asking() adopts someone later.
     */
    private void begin(ServerLevel level) {
        setPhase(ASKING);
        ACTIVE.add(this);
        Player p = askedPlayer(level);
        if (p != null) {
            ask(level, p);
        }
    }

    private @Nullable Player askedPlayer(ServerLevel level) {
        // Null when no UUID is stored or that player is not in this level.
        return asked != null ? level.getPlayerByUUID(asked) : null;
    }

    /** Raise the request from {@code p}: speak once, and (re)stage whatever the quest needs. */
    private void ask(ServerLevel level, Player p) {
        // The asked UUID is overwritten, so adopting a new player moves the favour over to them.
        asked = p.getUUID();
        entityData.set(DATA_ASKED, p.getId());
        // The request is spoken only on first contact; a right-click repeats it.
        if (!spokeAsk) {
            spokeAsk = true;
            say(Component.translatable("fwip.speech.unfinished_business." + favour.path() + ".ask", goal()));
            if (UnfinishedBusinessDart.get().ghostSounds.on()) {
                MetaUtil.sound(level, position(), MetaSounds.UB_REQUEST.get(), SoundSource.NEUTRAL, 1f, 0.9f);
            }
        }
        // Each staging step is guarded, so asking again keeps existing targets, culprit and jump
        // baseline instead of rerolling them.
        switch (favour) {
            case ARCHERY -> {
                if (targets.isEmpty()) {
                    placeTargets(level, p);
                }
            }
            case REVENGE -> {
                if (culprit == null) {
                    chooseCulprit(level, p);
                }
            }
            case JUMPS -> {
                // Only a ServerPlayer has readable stats; if this fails, jumpCount takes the
                // baseline on its first tick instead.
                if (jumpBase < 0 && p instanceof ServerPlayer sp) {
                    jumpBase = jumps(sp);
                }
            }
            default -> { }
        }
    }

    private void say(Component text) {
        Speech.say(this, text);
    }

    private void asking(ServerLevel level) {
        UnfinishedBusinessDart d = UnfinishedBusinessDart.get();
        // Added again every tick, which is what registers a ghost loaded from save already in
        // ASKING, since loading does not call begin.
        ACTIVE.add(this);
        Player p = askedPlayer(level);
        // Adoption is tried once every 20 game ticks, and only while the asked player cannot be
        // found here.
        if (p == null && level.getGameTime() % 20 == 0) {
            // While the asked player is away, adopt the nearest player in range.
            Player near = level.getNearestPlayer(this, d.askRange.d());
            if (near != null && !near.isSpectator() && (asked == null || level.getPlayerByUUID(asked) == null)) {
                p = near;
                ask(level, near);
            }
        }
        // The synced id is refreshed whenever it differs from the present player's id, for example
        // after a new player entity replaces the old one.
        if (p == null || entityData.get(DATA_ASKED) != p.getId()) {
            if (p != null) {
                entityData.set(DATA_ASKED, p.getId());
            }
        }
        drift(level, p);
        // The synced timer is only written every 10 ticks or once the count is at or below zero,
        // clamped there; e.g. 600 ticks syncs at 590, 580 and so on.
        timeLeft--;
        if (timeLeft % 10 == 0 || timeLeft < 0) {
            entityData.set(DATA_TIME, Math.max(0, timeLeft));
        }
        // The one-time reminder fires when a quarter of the total remains, with seconds rounded
        // down and at least 1: a 1200-tick total reminds at 300 ticks with 15.
        if (!reminded && timeLeft <= timeTotal() / 4 && timeLeft > 0) {
            reminded = true;
            say(Component.translatable("fwip.speech.unfinished_business.remind",
                    Math.max(1, timeLeft / 20)));
        }
        if (phaseTicks % 15 == 0) {
            wisp(level, 1);
        }
        // A checker may call success partway through this tick; the phase test below then stops
        // the deadline from also failing it.
        switch (favour) {
            case ARCHERY -> archery(level, p);
            case REVENGE -> revenge(level);
            case JUMPS -> jumpCount(level, p);
            case CAKE -> cake(level, p);
            case EXPLOSION -> {
                // Returns right after success so the deadline check cannot run against the flag
                // that was just consumed.
                if (sawExplosion) {
                    say(Component.translatable("fwip.speech.unfinished_business.explosion.seen"));
                    success(level);
                    return;
                }
            }
            case FEATHERS -> feathers(level);
            default -> { }
        }
        // Only fails if the ghost is still asking, since success or fail inside a checker has
        // already changed the phase.
        if (phase() == ASKING && timeLeft <= 0) {
            fail(level, null);
        }
    }

    /** Hover just off the player's shoulder (or hold position), bob slightly, and face the quest. */
    private void drift(ServerLevel level, @Nullable Player p) {
        Vec3 want;
        Vec3 face;
        // Priority order: the cake being eaten, then the asked player if in this level, else hover
        // above home without turning.
        if (eating != null) {                              // stay with the cake being eaten
            want = Vec3.atBottomCenterOf(eating).add(0, 0.6, 0);
            face = Vec3.atCenterOf(eating);
        } else if (p != null && p.level() == level) {
            Vec3 off = position().subtract(p.position());
            off = new Vec3(off.x, 0, off.z);
            // Keeps the side of the player the ghost is already on, flattened to the horizontal;
            // directly overhead, where that vector is near zero, it uses +x.
            off = off.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : off.normalize();
            want = p.position().add(off.scale(UnfinishedBusinessDart.get().driftDistance.d())).add(0, 0.6, 0);
            face = p.getEyePosition();
        } else {
            want = home.add(0, UnfinishedBusinessDart.get().hoverHeight.d(), 0);
            face = null;
        }
        // Closes 6% of the gap per tick, an exponential approach: a 10-block gap becomes 9.4 after
        // one tick.
        Vec3 at = position().lerp(want, 0.06);
        // Adds a small sine nudge each tick on top of the lerp, giving a gentle bob.
        at = at.add(0, Math.sin(tickCount * 0.1) * 0.01, 0);
        setPos(at.x, at.y, at.z);
        if (face != null) {
            Vec3 d = face.subtract(position());
            // Converts the horizontal direction to Minecraft yaw (0 faces +z, hence minus 90),
            // then turns 20% of the shortest angle per tick.
            float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
            setYRot(Mth.rotLerp(0.2f, getYRot(), yaw));
            yBodyRot = yHeadRot = getYRot();
        }
    }

    // ---- ARCHERY -----------------------------------------------------------------------

    /** Place three targets in a fan in front of the player, turning until the fan is clear. */
    private void placeTargets(ServerLevel level, Player p) {
        UnfinishedBusinessDart d = UnfinishedBusinessDart.get();
        double dist = d.targetDistance.d();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double baseYaw = Math.atan2(look.z, look.x);
        double spread = Math.toRadians(d.targetSpread.d());
        List<Vec3> best = null;
        int bestClear = -1;
        // Try the facing, then progressively rotate outward until 3 clear spots fit.
        for (int k = 0; k < 12; k++) {
            // Turns tried in order: 0, -30, +30, -60, +60 … up to +150 and -180 degrees at k = 11.
            double turn = ((k % 2 == 0) ? 1 : -1) * ((k + 1) / 2) * Math.toRadians(30);
            List<Vec3> fan = new ArrayList<>();
            int clear = 0;
            for (int i = -1; i <= 1; i++) {
                double a = baseYaw + turn + i * spread;
                // The centre target sits at eye height and the two side targets 0.5 higher, since
                // i * i is 1 for them.
                Vec3 want = eye.add(Math.cos(a) * dist, 0.5 * (i * i), Math.sin(a) * dist);
                // A block-collider ray from the eye, ignoring fluids; a MISS means the spot is in
                // open view.
                BlockHitResult hit = level.clip(new ClipContext(eye, want,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                if (hit.getType() == HitResult.Type.MISS) {
                    fan.add(want);
                    clear++;
                } else {
                    // A blocked spot is pulled back 1.2 blocks from the hit toward the player, so
                    // the target sits in front of the wall.
                    Vec3 back = hit.getLocation().subtract(want.subtract(eye).normalize().scale(1.2));
                    fan.add(back);
                }
            }
            // The strict comparison makes the less-turned fan win ties, and since bestClear starts
            // at -1 the first fan is always kept even if none of its spots are clear.
            if (clear > bestClear) {
                bestClear = clear;
                best = fan;
            }
            if (clear == 3) {
                break;
            }
        }
        targets.clear();
        if (best != null) {
            for (Vec3 v : best) {
                // Each spot is lowered 0.5 before it is stored as a target position.
                targets.add(v.subtract(0, 0.5, 0));
            }
        }
        targetHits = 0;
        spawnTargets(level, p.getEyePosition());
    }

    /** Spawn targets for each spot not yet shot, turned to face the bowman. */
    private void spawnTargets(ServerLevel level, Vec3 faceTo) {
        // Bounded by both lists; slots already shot are skipped, and only empty or removed slots
        // get a fresh target.
        for (int i = 0; i < targets.size() && i < liveTargets.length; i++) {
            if ((targetHits & (1 << i)) != 0) {
                continue;
            }
            GhostTargetEntity t = liveTargets[i];
            if (t == null || t.isRemoved()) {
                liveTargets[i] = GhostTargetEntity.place(level, this, i, targets.get(i), faceTo);
            }
        }
    }

    private void archery(ServerLevel level, @Nullable Player p) {
        // Targets stay unplaced when nobody was present at ask time; they are placed as soon as a
        // player is known.
        if (targets.isEmpty()) {
            if (p != null) {
                placeTargets(level, p);
            }
            return;
        }
        // Replace any target that vanished without being hit.
        if (phaseTicks % 20 == 0) {
            spawnTargets(level, p != null ? p.getEyePosition() : position());
        }
    }

    /** Called by a {@link GhostTargetEntity} when it's shot. */
    void targetHit(ServerLevel level, int index, Player by) {
        // Late hits after an outcome, or hits on a ghost with a different favour, are ignored.
        if (phase() != ASKING || favour != Favour.ARCHERY) {
            return;
        }
        // A second hit on an already-shot index is ignored, so each target counts only once.
        if ((targetHits & (1 << index)) != 0) {
            return;
        }
        targetHits |= 1 << index;
        liveTargets[index] = null;
        // Progress is the number of set bits: hits on targets 0 and 2 give mask 0b101 and progress
        // 2; the sound pitch rises by 0.2 per target.
        setProgress(Integer.bitCount(targetHits));
        if (UnfinishedBusinessDart.get().ghostSounds.on()) {
            MetaUtil.sound(level, position(), MetaSounds.UB_PROGRESS.get(), SoundSource.NEUTRAL,
                    1f, 1f + progress * 0.2f);
        }
        if (progress >= goal()) {
            success(level);
        } else {
            say(Component.translatable("fwip.speech.unfinished_business.archery.progress",
                    progress, goal()));
        }
    }

    // ---- REVENGE -----------------------------------------------------------------------

    /** Pick the nearest mob, preferring hostiles; with none around, a butcher is summoned. */
    private void chooseCulprit(ServerLevel level, Player p) {
        UnfinishedBusinessDart d = UnfinishedBusinessDart.get();
        double r = d.culpritRange.d();
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        boolean bestHostile = false;
        // Candidates exclude temporary entities, bosses, tamed pets, riders and anything dead.
        for (Mob m : level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(r),
                m -> m.isAlive() && !(m instanceof TemporaryEntity) && !DartHit.isBoss(m)
                        && !(m instanceof TamableAnimal t && t.isTame()) && !m.isPassenger())) {
            boolean hostile = m instanceof Enemy;
            double dd = m.distanceToSqr(this);
            // A hostile always beats a non-hostile whatever the distance, and within the same kind
            // the nearer one wins: a zombie at 20 blocks beats a cow at 4.
            if ((hostile && !bestHostile) || (hostile == bestHostile && dd < bestD)) {
                best = m;
                bestD = dd;
                bestHostile = hostile;
            }
        }
        blame(level, best, p);
    }

    /** Assign a culprit directly, falling back to a summoned butcher if {@code who} is null. */
    public void blame(ServerLevel level, @Nullable Mob who, @Nullable Player near) {
        // Public entry point that does not check phase; with no mob given it tries to summon one.
        if (who == null) {
            who = summonButcher(level, near);
        }
        if (who == null) {
            fail(level, null);   // can't even conjure the chore → it frowns and fades
            return;
        }
        culprit = who.getUUID();
        // The glow lasts 20 ticks beyond the deadline (at least 1), with the particles hidden and
        // the icon shown, so it outlives the favour unless cleanup removes it.
        who.addEffect(new MobEffectInstance(MobEffects.GLOWING, Math.max(1, timeLeft + 20), 0, false, false, true));
        // Persistence keeps the culprit from despawning while it is being hunted.
        who.setPersistenceRequired();
        Vec3 c = who.getBoundingBox().getCenter();
        level.sendParticles(MetaParticles.UB_QUILL.get(), c.x, c.y + who.getBbHeight() * 0.5, c.z, 8, 0.3, 0.2, 0.3, 0.02);
    }

    /** Conjure a culprit some distance from the player (or home): a vindicator, or a killer bunny
     *  on peaceful. Falls back to the home spot if no clear ground is found. */
    private @Nullable Mob summonButcher(ServerLevel level, @Nullable Player p) {
        boolean peaceful = level.getDifficulty() == Difficulty.PEACEFUL;
        Mob m;
        if (peaceful) {
            // Peaceful Mode forbids hostiles: conjure a killer bunny instead.
            Rabbit killer = EntityTypes.RABBIT.create(level, EntitySpawnReason.EVENT);
            if (killer != null) {
                killer.setComponent(DataComponents.RABBIT_VARIANT, Rabbit.Variant.EVIL);
            }
            m = killer;
        } else {
            m = EntityTypes.VINDICATOR.create(level, EntitySpawnReason.EVENT);
        }
        if (m == null) {
            return null;
        }
        // Up to 16 random tries on a ring 8 to 14 blocks from the player or home.
        RandomSource r = FwipRandom.get(level);
        Vec3 from = p != null ? p.position() : home;
        double eye = p != null ? p.getEyeY() : home.y + 1.5;
        Vec3 spot = null;
        for (int i = 0; i < 16 && spot == null; i++) {
            double a = r.nextDouble() * Mth.TWO_PI;
            double dist = 8 + r.nextDouble() * 6;
            double x = from.x + Math.cos(a) * dist;
            double z = from.z + Math.sin(a) * dist;
            double top = MetaUtil.surfaceBelow(level, x, eye, z, 10);
            // A NaN from surfaceBelow means no usable surface in that column, and the try is
            // skipped.
            if (Double.isNaN(top)) {
                continue;
            }
            m.snapTo(x, top, z, r.nextFloat() * 360f, 0);
            // A spot is taken only where the mob's box collides with nothing and holds no liquid.
            if (level.noCollision(m) && !level.containsAnyLiquid(m.getBoundingBox())) {
                spot = m.position();
            }
        }
        if (spot == null) {
            // The fallback uses home even if it is obstructed.
            m.snapTo(home.x, home.y, home.z, 0, 0);
        }
        m.finalizeSpawn(level, level.getCurrentDifficultyAt(m.blockPosition()),
                EntitySpawnReason.EVENT, null);
        m.setCustomName(Component.translatable(peaceful
                ? "fwip.unfinished_business.killer_bunny"
                : "fwip.unfinished_business.butcher"));
        // The tag lets cleanup tell a summoned butcher apart from a culprit picked from the world.
        m.addTag(BUTCHER_TAG);
        level.addFreshEntity(m);
        Vec3 c = m.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 12, 0.3, 0.4, 0.3, 0.02);
        return m;
    }

    /** The culprit has to die at a player's hand; any other death fails the favour. */
    private void revenge(ServerLevel level) {
        if (culprit == null) {
            return;
        }
        // getEntity returns null once the culprit is unloaded or removed, which falls through and
        // leaves the outcome to the deadline.
        Entity e = level.getEntity(culprit);
        if (e instanceof LivingEntity l) {
            if (l.isDeadOrDying()) {
                // A non-null last player attacker counts as a kill at a player's hand; any other
                // death fails with a reason.
                boolean byPlayer = l.getLastHurtByPlayer() != null;
                if (byPlayer) {
                    say(Component.translatable("fwip.speech.unfinished_business.revenge.done"));
                    success(level);
                } else {
                    fail(level, Component.translatable("fwip.speech.unfinished_business.revenge.not_like_that"));
                }
                return;
            }
            // Keep the glow up in case something stripped it.
            if (phaseTicks % 100 == 0 && !l.hasEffect(MobEffects.GLOWING)) {
                l.addEffect(new MobEffectInstance(MobEffects.GLOWING, Math.max(1, timeLeft + 20),
                        0, false, false, true));
            }
        }
        // gone entirely (chunk unload, despawn, /kill): keep waiting — the deadline judges us.
    }

    // ---- CAKE --------------------------------------------------------------------------

    private void cake(ServerLevel level, @Nullable Player p) {
        // A nearby cake item counts as "taken".
        if (phaseTicks % 5 == 0) {
            // Scans every 5 ticks within 2 blocks, eats one cake from the first stack it finds and
            // stops there.
            for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class,
                    getBoundingBox().inflate(2.0), i -> i.isAlive() && i.getItem().is(Items.CAKE))) {
                it.getItem().shrink(1);
                if (it.getItem().isEmpty()) {
                    it.discard();
                }
                cakeEaten(level);
                return;
            }
        }
        // Otherwise hunt down a placed cake and nibble it.
        if (eating == null && phaseTicks % 10 == 0) {
            eating = findCake(level);
        }
        if (eating != null) {
            BlockState s = level.getBlockState(eating);
            // The chosen block is dropped as soon as it is no longer a cake or candle cake, for
            // example after someone has eaten it.
            if (!(s.getBlock() instanceof CakeBlock) && !(s.getBlock() instanceof CandleCakeBlock)) {
                eating = null;
                return;
            }
            // The distance is squared, so bites start within about 1.58 blocks of the cake's
            // centre; drift brings the ghost there.
            if (position().distanceToSqr(Vec3.atCenterOf(eating)) > 2.5) {
                return;   // drifting over to it
            }
            if (--biteTimer > 0) {
                return;
            }
            biteTimer = UnfinishedBusinessDart.get().biteTicks.i();
            bite(level, eating, s, p);
        }
    }

    private @Nullable BlockPos findCake(ServerLevel level) {
        // Scans a cube with a half-side of the rounded-up range: range 4.5 gives r = 5 and 11³ =
        // 1331 blocks per search.
        int r = (int) Math.ceil(UnfinishedBusinessDart.get().cakeRange.d());
        BlockPos c = blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos q : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            BlockState s = level.getBlockState(q);
            if (!(s.getBlock() instanceof CakeBlock) && !(s.getBlock() instanceof CandleCakeBlock)) {
                continue;
            }
            double d = q.distSqr(c);
            if (d < bestD) {
                bestD = d;
                // The position is made immutable because betweenClosed reuses one mutable position
                // for the whole iteration.
                best = q.immutable();
            }
        }
        return best;
    }

    private void bite(ServerLevel level, BlockPos pos, BlockState s, @Nullable Player p) {
        // Every bite goes through protection checks on behalf of the asker.
        Entity actor = p;
        // A full cake takes 7 bites (0→1 … 5→6, then air); a candle cake first becomes a cake with
        // 1 bite and then also needs 6 more.
        boolean candle = s.getBlock() instanceof CandleCakeBlock;
        BlockState next;
        if (candle) {
            next = Blocks.CAKE.defaultBlockState().setValue(CakeBlock.BITES, 1);
        } else {
            int bites = s.getValue(CakeBlock.BITES);
            if (bites >= 6) {
                next = Blocks.AIR.defaultBlockState();
            } else {
                next = s.setValue(CakeBlock.BITES, bites + 1);
            }
        }
        // Removing the cake is checked as a break and a partial bite as a placement, both on
        // behalf of the asker, who may be null.
        if (next.isAir() ? !Protection.canBreak(level, pos, actor)
                : !Protection.canPlace(level, pos, next, actor, Direction.UP)) {
            eating = null;   // protected; give up on this cake
            return;
        }
        // Drop the candle before it is lost.
        if (candle) {
            // Drops come from the old candle-cake state, so this must run before setBlock replaces
            // it.
            Block.dropResources(s, level, pos);
        }
        level.setBlock(pos, next, Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.GENERIC_EAT.value(), SoundSource.NEUTRAL,
                0.8f, 1f + level.getRandom().nextFloat() * 0.3f);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.CAKE),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.2, 0.1, 0.2, 0.05);
        // Success only comes once the cake is fully gone, not on each bite.
        if (next.isAir()) {
            eating = null;
            cakeEaten(level);
        }
    }

    private void cakeEaten(ServerLevel level) {
        // Cake favours count a single cake as the whole goal.
        setProgress(1);
        say(Component.translatable("fwip.speech.unfinished_business.cake.done"));
        success(level);
    }

    // ---- FEATHERS ----------------------------------------------------------------------

    private void feathers(ServerLevel level) {
        // Pickup is checked every 5 ticks for feather items within 2 blocks.
        if (phaseTicks % 5 != 0) {
            return;
        }
        for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(2.0),
                i -> i.isAlive() && i.getItem().is(Items.FEATHER))) {
            // The need is recomputed for each stack, so only what is still required is taken.
            int need = goal() - progress;
            if (need <= 0) {
                break;
            }
            // Any surplus stays on the ground: with goal 10, progress 7 and a stack of 5, it takes
            // 3 and leaves 2.
            int take = Math.min(need, it.getItem().getCount());
            it.getItem().shrink(take);
            if (it.getItem().isEmpty()) {
                it.discard();
            }
            gotFeathers(level, take);
            // Stops once gotFeathers has ended the favour so later stacks are not consumed.
            if (phase() != ASKING) {
                return;
            }
        }
    }

    private void gotFeathers(ServerLevel level, int n) {
        // Clamped to the goal; the pitch rises 0.15 per feather.
        setProgress(Math.min(goal(), progress + n));
        if (UnfinishedBusinessDart.get().ghostSounds.on()) {
            MetaUtil.sound(level, position(), MetaSounds.UB_PROGRESS.get(), SoundSource.NEUTRAL,
                    1f, 1f + progress * 0.15f);
        }
        if (progress >= goal()) {
            success(level);
        } else {
            say(Component.translatable("fwip.speech.unfinished_business.feathers.progress",
                    progress, goal()));
        }
    }

    // ---- JUMPS -------------------------------------------------------------------------

    private static int jumps(ServerPlayer sp) {
        // Reads the player's lifetime jump statistic; progress is measured as growth over the
        // stored baseline.
        return sp.getStats().getValue(Stats.CUSTOM.get(Stats.JUMP));
    }

    private void jumpCount(ServerLevel level, @Nullable Player p) {
        // Needs the asked player present as a ServerPlayer; otherwise the count waits.
        if (!(p instanceof ServerPlayer sp)) {
            return;
        }
        // Takes the baseline on first sight without counting, so jumps made before then never
        // count.
        if (jumpBase < 0) {
            jumpBase = jumps(sp);
            return;
        }
        // Example: baseline 340, current 345, goal 10 → progress 5; the delta is clamped at zero.
        int n = Math.max(0, jumps(sp) - jumpBase);
        // Only reacts when the count has grown beyond the recorded progress.
        if (n <= progress) {
            return;
        }
        setProgress(Math.min(goal(), n));
        if (UnfinishedBusinessDart.get().ghostSounds.on()) {
            MetaUtil.sound(level, position(), MetaSounds.UB_PROGRESS.get(), SoundSource.NEUTRAL,
                    0.8f, 0.8f + progress * 0.08f);
        }
        if (progress >= goal()) {
            say(Component.translatable("fwip.speech.unfinished_business.jumps.done"));
            success(level);
        } else {
            say(Component.translatable("fwip.speech.unfinished_business.jumps.progress", progress));
        }
    }

    // ---- EXPLOSION (hook) --------------------------------------------------------------

    /** Marks asking explosion-favour ghosts in range of {@code explosion} as having seen it. */
    static void explosion(Level level, Explosion explosion) {
        // Skips the range scan when no ghost is asking.
        if (ACTIVE.isEmpty()) {
            return;
        }
        Vec3 c = explosion.center();
        double r = UnfinishedBusinessDart.get().explosionRange.d();
        // Iterates a snapshot of the weak set; the flag set here is acted on by the ghost's next
        // asking tick.
        for (UnfinishedGhostEntity g : new ArrayList<>(ACTIVE)) {
            if (g.level() == level && !g.isRemoved() && g.phase() == ASKING
                    && g.favour == Favour.EXPLOSION && g.distanceToSqr(c) <= r * r) {
                g.sawExplosion = true;
            }
        }
    }

    // ---- interaction & outcomes --------------------------------------------------------

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Outside ASKING it passes, which fits isPickable returning false then.
        if (phase() != ASKING) {
            return InteractionResult.PASS;
        }
        Level lvl = level();
        if (!(lvl instanceof ServerLevel level)) {
            // The client reports SUCCESS and leaves all effects to the server.
            return InteractionResult.SUCCESS;
        }
        // Hand-fed quests accept the item right off someone's palm.
        ItemStack held = player.getItemInHand(hand);
        if (favour == Favour.CAKE && held.is(Items.CAKE)) {
            // Creative players (instabuild) keep the item they hand over.
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
            cakeEaten(level);
            return InteractionResult.SUCCESS;
        }
        if (favour == Favour.FEATHERS && held.is(Items.FEATHER)) {
            // Hands over at most the remaining need; with nothing left to give, the click is still
            // consumed.
            int take = Math.min(goal() - progress, held.getCount());
            if (take > 0) {
                if (!player.getAbilities().instabuild) {
                    held.shrink(take);
                }
                gotFeathers(level, take);
            }
            return InteractionResult.SUCCESS;
        }
        // Repeat the request, at most once every two seconds.
        if (level.getGameTime() - lastRepeat > 40) {
            lastRepeat = level.getGameTime();
            if (asked == null || level.getPlayerByUUID(asked) == null) {
                ask(level, player);
            }
            say(Component.translatable("fwip.speech.unfinished_business." + favour.path() + ".ask", goal()));
        }
        return InteractionResult.SUCCESS;
    }

    /** Quest complete: thank, drop every held drop (× the multiplier) plus emeralds, vanish. */
    public void success(ServerLevel level) {
        // The phase guard makes success a no-op after any outcome, so at most one reward is given.
        if (phase() != ASKING) {
            return;
        }
        UnfinishedBusinessDart d = UnfinishedBusinessDart.get();
        setPhase(THANKS);
        ACTIVE.remove(this);
        say(Component.translatable("fwip.speech.unfinished_business.thanks"));
        Vec3 at = position().add(0, getBbHeight() * 0.5, 0);
        // A multiplier of 3 with 2 held stacks drops 6 stacks; values below 1 still give one set.
        int copies = Math.max(1, d.lootMultiplier.i());
        for (int n = 0; n < copies; n++) {
            for (ItemStack s : loot) {
                MetaUtil.drop(level, at, s.copy());
            }
        }
        if (d.emeralds.i() > 0) {
            MetaUtil.drop(level, at, new ItemStack(Items.EMERALD, d.emeralds.i()));
        }
        // Clearing loot means a later die cannot spill it a second time.
        loot.clear();
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y, at.z, 14,
                getBbWidth() * 0.5, getBbHeight() * 0.4, getBbWidth() * 0.5, 0.02);
        level.sendParticles(MetaParticles.GHOST_WISP.get(), at.x, at.y, at.z, 20,
                getBbWidth() * 0.4, getBbHeight() * 0.4, getBbWidth() * 0.4, 0.05);
        if (UnfinishedBusinessDart.get().ghostSounds.on()) {
            MetaUtil.sound(level, at, MetaSounds.UB_THANKS.get(), SoundSource.NEUTRAL, 1f, 1f);
        }
        cleanup(level);
    }

    /** Failure: the loot is lost unless the operator says otherwise; it booms BOO! and fades. */
    public void fail(ServerLevel level, @Nullable Component why) {
        // Accepted from RISING as well as ASKING, and ignored once THANKS or BOO has begun.
        if (phase() != ASKING && phase() != RISING) {
            return;
        }
        setPhase(BOO);
        ACTIVE.remove(this);
        if (why != null) {
            say(Component.translatable("fwip.speech.unfinished_business.boo_because", why));
        } else {
            say(Component.translatable("fwip.speech.unfinished_business.boo"));
        }
        Vec3 at = position().add(0, getBbHeight() * 0.5, 0);
        // When this option is off, the loot is cleared without dropping.
        if (UnfinishedBusinessDart.get().failKeepsLoot.on()) {
            for (ItemStack s : loot) {
                MetaUtil.drop(level, at, s.copy());
            }
        }
        loot.clear();
        if (UnfinishedBusinessDart.get().ghostSounds.on()) {
            MetaUtil.sound(level, at, StageSounds.BOO.get(), SoundSource.NEUTRAL, 1.2f, 1.1f);
        }
        ComicPop.spawn(level, at.add(0, getBbHeight() * 0.6 + 0.3, 0), "fwip.comic.boo", 0xffb9d7f0);
        cleanup(level);
    }

    private void cleanup(ServerLevel level) {
        // Vanishes the tracked targets and empties every slot.
        for (int i = 0; i < liveTargets.length; i++) {
            if (liveTargets[i] != null) {
                liveTargets[i].vanish();
            }
            liveTargets[i] = null;
        }
        // Also vanishes any target entity within 48 blocks, which catches targets spawned before a
        // reload that liveTargets no longer references.
        for (GhostTargetEntity t : level.getEntitiesOfClass(GhostTargetEntity.class, getBoundingBox().inflate(48))) {
            t.vanish();
        }
        // Clear the culprit's glow, and don't leave a summoned butcher stalking forever.
        if (culprit != null && level.getEntity(culprit) instanceof LivingEntity l && l.isAlive()) {
            l.removeEffect(MobEffects.GLOWING);
            if (l.entityTags().contains(BUTCHER_TAG)) {
                Vec3 c = l.getBoundingBox().getCenter();
                level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 12, 0.3, 0.4, 0.3, 0.02);
                l.discard();
            }
        }
        eating = null;
    }

    @Override
    public void die(DamageSource source) {
        // If it dies anyway, spill the held loot.
        if (level() instanceof ServerLevel level) {
            for (ItemStack s : loot) {
                MetaUtil.drop(level, position(), s.copy());
            }
            loot.clear();
            cleanup(level);
        }
        ACTIVE.remove(this);
        super.die(source);
    }

    @Override
    public void remove(RemovalReason reason) {
        ACTIVE.remove(this);
        super.remove(reason);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only damage that bypasses invulnerability gets through; attacks just stir up wisps.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        // Entity-caused hits puff wisps on every 4th tickCount and report no damage.
        if (source.getEntity() != null && tickCount % 4 == 0) {
            wisp(level, 3);
        }
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean isPickable() {
        // Picking is limited to ASKING, which lets players right-click it into interact only while
        // a favour is open.
        return !isRemoved() && phase() == ASKING;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;   // projectiles pass through it
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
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
        return true;   // it floats over pressure plates and tripwire without setting them off
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;   // immune to every effect
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public int lifetime() {
        return 0;
    }

    // ---- persistence -------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The look is saved only when the synced stack carries trophy data.
        TrophyData lookData = look();
        if (lookData != null) {
            output.store("fwip_look", TrophyData.CODEC, lookData);
        }
        // Saves a snapshot copy of the loot list.
        output.store("fwip_loot", ItemStack.OPTIONAL_CODEC.listOf(), List.copyOf(loot));
        output.putInt("fwip_favour", favour.ordinal());
        output.putInt("fwip_phase", phase());
        if (asked != null) {
            output.store("fwip_asked", UUIDUtil.CODEC, asked);
        }
        output.putInt("fwip_time", timeLeft);
        output.putInt("fwip_time_total", timeTotal());
        if (culprit != null) {
            output.store("fwip_culprit", UUIDUtil.CODEC, culprit);
        }
        output.store("fwip_targets", Vec3.CODEC.listOf(), List.copyOf(targets));
        output.putInt("fwip_target_hits", targetHits);
        output.putInt("fwip_progress", progress);
        output.putInt("fwip_jump_base", jumpBase);
        output.store("fwip_home", Vec3.CODEC, home);
        output.putBoolean("fwip_spoke", spokeAsk);
        output.putBoolean("fwip_reminded", reminded);
        output.putBoolean("fwip_saw_explosion", sawExplosion);
        output.putFloat("fwip_width", entityData.get(DATA_WIDTH));
        output.putFloat("fwip_height", entityData.get(DATA_HEIGHT));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("fwip_look", TrophyData.CODEC).ifPresent(t -> {
            ItemStack s = new ItemStack(BossKit.TROPHY_ITEM.get());
            s.set(BossKit.TROPHY_DATA.get(), t);
            entityData.set(DATA_LOOK, s);
        });
        // Loot is cleared before reading so loading never adds to stacks already held.
        loot.clear();
        input.read("fwip_loot", ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(l -> l.forEach(s -> {
            if (!s.isEmpty()) {
                loot.add(s);
            }
        }));
        favour = Favour.byOrdinal(input.getIntOr("fwip_favour", Favour.JUMPS.ordinal()));
        entityData.set(DATA_FAVOUR, (byte) favour.ordinal());
        byte ph = (byte) input.getIntOr("fwip_phase", RISING);
        // A ghost saved during THANKS or BOO comes back as BOO, which only sinks and discards;
        // since fail is not called, nothing drops a second time.
        entityData.set(DATA_PHASE, (ph == THANKS || ph == BOO) ? BOO : ph);   // RISING restarts its own rise
        asked = input.read("fwip_asked", UUIDUtil.CODEC).orElse(null);
        timeLeft = input.getIntOr("fwip_time", 0);
        entityData.set(DATA_TIME, timeLeft);
        // Falls back to the loaded time left, with a floor of 1.
        entityData.set(DATA_TIME_TOTAL, Math.max(1, input.getIntOr("fwip_time_total", Math.max(1, timeLeft))));
        // The goal is taken from the present configuration rather than from save data.
        entityData.set(DATA_GOAL, UnfinishedBusinessDart.get().goal(favour));
        culprit = input.read("fwip_culprit", UUIDUtil.CODEC).orElse(null);
        targets.clear();
        input.read("fwip_targets", Vec3.CODEC.listOf()).ifPresent(targets::addAll);
        targetHits = input.getIntOr("fwip_target_hits", 0);
        progress = input.getIntOr("fwip_progress", 0);
        entityData.set(DATA_PROGRESS, progress);
        jumpBase = input.getIntOr("fwip_jump_base", -1);
        // Without a saved home, the loaded position becomes home.
        home = input.read("fwip_home", Vec3.CODEC).orElse(position());
        spokeAsk = input.getBooleanOr("fwip_spoke", false);
        reminded = input.getBooleanOr("fwip_reminded", false);
        sawExplosion = input.getBooleanOr("fwip_saw_explosion", false);
        entityData.set(DATA_WIDTH, input.getFloatOr("fwip_width", 0.6f));
        entityData.set(DATA_HEIGHT, input.getFloatOr("fwip_height", 1.8f));
        // Called after reading the size so the box matches before the next tick.
        refreshDimensions();
        setNoGravity(true);
        noPhysics = true;
    }

    // ---- test hooks --------------------------------------------------------------------

    /** Test hook: pretend {@code n} units of the quest's goal are done right now. */
    public void testProgress(ServerLevel level, int n) {
        // EXPLOSION only sets the flag and FEATHERS goes through gotFeathers, which can end the
        // favour; every other favour just raises progress and leaves any success to its own
        // checker.
        switch (favour) {
            case EXPLOSION -> sawExplosion = true;
            case FEATHERS -> gotFeathers(level, n);
            default -> setProgress(progress + n);
        }
    }

    /** Test hook: run the clock down so the fail path can be watched without real time passing. */
    public void testExpire(ServerLevel level) {
        // The next asking tick decrements this to 0 and calls fail.
        timeLeft = 1;
    }

    /** Where the archery targets were placed (empty before they're placed). */
    public List<Vec3> targetSpots() {
        // A read-only view of the live list, so it reflects targets placed later.
        return Collections.unmodifiableList(targets);
    }
}
