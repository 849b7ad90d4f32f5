package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.ServerboundGuard;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The constellation's finisher: a giant sword entity. It gathers above the
 * cast, waits for the caster's swing, then falls point-first along the
 * caster's aim, killing every living thing along its path. Where it meets
 * the ground it shocks everything nearby, stays embedded for a while, carves
 * a slit out of the terrain and fades.
 *
 * <p>Clients animate each phase themselves from the synced phase, stamp and
 * duration plus a few vectors the server writes once per phase.
 */
public final class StarSword extends Entity implements TemporaryEntity {

    // Phases.
    public static final int CHAIN = 0, RUNE = 1, CHARGE = 2, READY = 3, SWING = 4, FIRE = 5, EMBED = 6, DISSIPATE = 7, FADE = 8;

    public static final String OWNER = "fwip:star_sword";
    // Never saved, never summoned by command, no loot.
    public static final RegistryEntry<EntityType<?>, EntityType<StarSword>> TYPE = Reg.keyed(Registries.ENTITY_TYPE, "star_sword",
            key -> EntityType.Builder.<StarSword>of(StarSword::new, MobCategory.MISC)
                    .noLootTable().noSummon().noSave().sized(1.0F, 1.0F)
                    .clientTrackingRange(16).updateInterval(4).build(key));

    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(StarSword.class, EntityDataSerializers.INT);
    /** Stamp of the tick the current phase started. */
    private static final EntityDataAccessor<Integer> STAMP = SynchedEntityData.defineId(StarSword.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DURATION = SynchedEntityData.defineId(StarSword.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SHOOTER = SynchedEntityData.defineId(StarSword.class, EntityDataSerializers.INT);

    /** Relative to the sword: the point the blade aims at. */
    private static final EntityDataAccessor<Vector3fc> TARGET = SynchedEntityData.defineId(StarSword.class, EntityDataSerializers.VECTOR3);
    /** Relative to the sword: where the chain starts (the cast centre). */
    private static final EntityDataAccessor<Vector3fc> CHAIN_FROM = SynchedEntityData.defineId(StarSword.class, EntityDataSerializers.VECTOR3);
    // Dimensions, packed into two vectors.
    /** x rune radius · y cloud radius · z sword length. */
    private static final EntityDataAccessor<Vector3fc> DIMS = SynchedEntityData.defineId(StarSword.class, EntityDataSerializers.VECTOR3);
    /** x blade width · y embed depth · z tip distance at the start of the fall. */
    private static final EntityDataAccessor<Vector3fc> DIMS2 = SynchedEntityData.defineId(StarSword.class, EntityDataSerializers.VECTOR3);
    /** Low 16 bits: the swing tremble in ticks · bit 16: the tip struck earth. */
    private static final EntityDataAccessor<Integer> SWING_INFO = SynchedEntityData.defineId(StarSword.class, EntityDataSerializers.INT);

    /** Client-side per-tick hook; null unless the client registers one. */
    public static java.util.function.@Nullable Consumer<StarSword> clientTick;
    /** Fired on the client when the sword's phase changes. */
    public static java.util.function.@Nullable Consumer<StarSword> clientPhase;

    // ----------------------------------------------------------------
    //  Registry
    // ----------------------------------------------------------------

    private static final Map<UUID, StarSword> LIVE = new LinkedHashMap<>();
    private static boolean initialised;
    static final ServerboundGuard.Rules SWING_RULES = new ServerboundGuard.Rules(4, 2.0, true);

    public record Settings(
            double runeHeight, double runeRadius, double cloudRadius,
            int chainTicks, int runeTicks, int chargeTicks, int holdTicks,
            int swingTremble, int swingTicks,
            double swordLength, double swordWidth, double fireSpeed,
            double aimRange, double skyAim, double strikeReach, double embedDepth, int embedTicks,
            int dissipateTicks, int fadeTicks,
            double killRadius, double shockRadius, double shockStrength,
            boolean hitsPlayers, boolean hitsShooter, boolean hitsCreative,
            double slitThickness, double slitMaxResistance, int slitRestoreTicks, boolean slitDrops,
            double casterRange, double fxRange, double shakeRange,
            boolean handRaise, boolean stash, boolean shock, boolean slit
    ) {
        /** Fraction of the sword's length that is blade. */
        public static final double BLADE = 0.75;
        /** Fraction of the blade that tapers into the point. */
        public static final double TIP = 0.25;

        /**
         * With the default length of 40 this is 30.
         */
        public double bladeLength() {
            return swordLength * BLADE;
        }

        /** The host dart's configured settings, or {@link #DEFAULTS} when there is no dart. */
        public static Settings fromConfig() {
            SwordConstellationDart d = SwordConstellationDart.get();
            return d != null ? d.settings() : DEFAULTS;
        }

        public static final Settings DEFAULTS = new Settings(
                18, 22, 60,
                50, 40, 80, /* hold */ 1200,
                8, 5,
                // Sword length and width.
                40, 4.8,
                /* fireSpeed */ 9.0,
                // Aim range and the sky-aim fallback lead-out.
                160, 32,
                /* strikeReach */ 320, /* embedDepth */ 0.30, /* embedTicks */ 100,
                /* dissipateTicks */ 70, /* fadeTicks */ 40,
                /* killRadius */ 3.0, /* shockRadius */ 10.0, /* shockStrength */ 1.4,
                true, false, false,
                1.2, /* maxResistance */ 50, /* restore */ 0, /* drops */ false,
                /* casterRange */ 256.0,
                // FX and shake ranges, hand raise.
                192.0, 64.0, true,
                // Stash, shock and slit.
                true, true, true
        );
    }

    /**
     * What a finished strike did: the entities it killed, how many blocks it
     * carved and where it landed (null if it never struck earth).
     */
    public record Strike(List<LivingEntity> killed, int carved, @Nullable Vec3 impact) {
    }

    /** Insertion-ordered and bounded — the oldest un-collected strike drops off. */
    private static final Map<UUID, Strike> STRIKES = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Strike> eldest) {
            // At most 32 outcomes are kept. Strikes never read through strikeOf are dropped oldest
            // first.
            return size() > 32;
        }
    };

    /** Every sword that is live right now. */
    public static List<StarSword> live() {
        List<StarSword> out = new ArrayList<>();
        for (StarSword s : LIVE.values()) {
            if (!s.isRemoved()) out.add(s);
        }
        return out;
    }

    /** A live sword by its entity UUID. */
    public static @Nullable StarSword byId(UUID id) {
        StarSword s = LIVE.get(id);
        return s == null || s.isRemoved() ? null : s;
    }

    /** The recorded outcome of a finished strike, by the sword's entity UUID. */
    public static @Nullable Strike strikeOf(UUID id) {
        return STRIKES.get(id);
    }

    /** The one sword a player is currently channelling, if any. */
    public static @Nullable StarSword ofShooter(Player player) {
        for (StarSword s : LIVE.values()) {
            if (!s.isRemoved() && player.getUUID().equals(s.shooter)) return s;
        }
        return null;
    }

    /** The live sword of a constellation group in this level. */
    public static @Nullable StarSword of(ServerLevel level, @Nullable UUID groupId) {
        if (groupId == null) return null;
        for (StarSword s : LIVE.values()) {
            if (!s.isRemoved() && s.level() == level && groupId.equals(s.group)) return s;
        }
        return null;
    }

    // ----------------------------------------------------------------
    //  State
    // ----------------------------------------------------------------

    @Nullable UUID shooter;
    @Nullable UUID group;
    @Nullable Settings settings;
    long phaseStart;

    private @Nullable Vec3 aim;
    private boolean swingQueued;

    private Vec3 dir = new Vec3(0, -1, 0);
    /** A horizontal axis perpendicular to the blade — the slit spreads this way. */
    private Vec3 side = new Vec3(1, 0, 0);
    /** Tip distance from the sword's origin when the fall starts (the blade length). */
    private double tipStart;
    /** Tip distance from the sword's origin where the fall ends. */
    private double tipEnd;
    /** Distance from the sword's origin to the impact point. */
    private double impactDistance;
    /** Tip distance swept up to on the previous fire tick. */
    private double prevTip;
    private boolean struck;
    /** Ticks the caster has been lost; the cast is cancelled past 20. */
    private int missing;
    private boolean finished;
    /** Living things the drop ran clean through — the line counts these. */
    private final List<LivingEntity> killed = new ArrayList<>();
    private int carved;

    public StarSword(EntityType<?> type, Level level) {
        super(type, level);
        // The strike sweeps its own box; it must never be pushed, blocked or
        // shoved by anything.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Registers the swing packet and the server hooks, once. */
    static void init() {
        if (initialised) return;
        initialised = true;
        SwordHand.init();
        FwipPayloads.serverbound(StarSwordSwingPayload.TYPE, StarSwordSwingPayload.CODEC,
                SWING_RULES, (msg, player) -> {
                    StarSword s = ofShooter(player);
                    // The packet must name this sword's network id. A swing aimed at a sword that
                    // has since been replaced is dropped.
                    if (s != null && s.getId() == msg.sword()) s.swing(player.level(), player);
                });
        FwipServerHooks.onServerStopped(s -> {
            LIVE.clear();
            STRIKES.clear();
        });
        // A dying player lowers the hand and cancels their sword.
        FwipServerHooks.onDeath((entity, source) -> {
            if (entity instanceof ServerPlayer p) {
                SwordHand.lower(p);
                StarSword s = ofShooter(p);
                if (s != null) s.cancel(p.level());
            }
            return true;
        });
        FwipServerHooks.onPlayerLeave(p -> {
            SwordHand.lower(p);
            StarSword s = ofShooter(p);
            if (s != null) s.cancel(p.level());
        });
        // Clear any raised hand left over from a previous session.
        FwipServerHooks.onPlayerJoin(SwordHand::lower);
    }

    // ------------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PHASE, 0);
        builder.define(STAMP, 0);
        builder.define(DURATION, 1);
        builder.define(SHOOTER, -1);
        builder.define(TARGET, new Vector3f(0, -30, 0));
        builder.define(CHAIN_FROM, new Vector3f(0, -18, 0));
        // These defaults mirror Settings.DEFAULTS (rune 22, cloud 60, length 40, width 4.8, embed
        // 0.30 × 30 = 9, blade 30, tremble 8). They should be kept in step with them.
        builder.define(DIMS, new Vector3f(22, 60, 40));
        builder.define(DIMS2, new Vector3f(4.8F, 9.0F, 30.0F));
        builder.define(SWING_INFO, 8);
    }

    // Synced accessors for the client.
    public int phase() {
        return entityData.get(PHASE);
    }

    public int stampValue() {
        return entityData.get(STAMP);
    }

    public int duration() {
        // The duration is floored at 1 because fireTick divides by it.
        return Math.max(1, entityData.get(DURATION));
    }

    public int shooterNetworkId() {
        return entityData.get(SHOOTER);
    }

    public Vector3fc target() {
        return entityData.get(TARGET);
    }

    public Vector3fc chainFrom() {
        return entityData.get(CHAIN_FROM);
    }

    public float runeRadius() {
        return entityData.get(DIMS).x();
    }

    public float cloudRadius() {
        return entityData.get(DIMS).y();
    }

    public float swordLength() {
        return entityData.get(DIMS).z();
    }

    public float swordWidth() {
        return entityData.get(DIMS2).x();
    }

    public float embedDepth() {
        return entityData.get(DIMS2).y();
    }

    /** Tip distance from the sword's origin at the start of the fall. */
    public float fireStart() {
        return entityData.get(DIMS2).z();
    }

    public int swingTremble() {
        return entityData.get(SWING_INFO) & 0xFFFF;
    }

    public boolean struckEarth() {
        return (entityData.get(SWING_INFO) & 0x10000) != 0;
    }

    /** Sync a phase change to every client at once (one packet covers them all). */
    private void setPhase(int phase, int duration, long now) {
        entityData.set(PHASE, phase);
        entityData.set(STAMP, ConstellationStar.stamp(now));
        // The same floor applies when writing, so a zero tick setting still gives a one-tick
        // phase.
        entityData.set(DURATION, Math.max(1, duration));
        this.phaseStart = now;
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> updated) {
        super.onSyncedDataUpdated(updated);
        if (!level().isClientSide()) return;
        for (SynchedEntityData.DataValue<?> v : updated) {
            if (v.id() == PHASE.id()) {
                // The field is read once so the null check and the call see the same hook.
                java.util.function.Consumer<StarSword> hook = clientPhase;
                if (hook != null) hook.accept(this);
            }
        }
    }

    @Override
    public int lifetime() {
        return 0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The strike is an event, seen from far away.
        return distance < 512.0 * 512.0;
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        // Never saved.
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
    }

    RandomSource rng() {
        return FwipRandom.get(level());
    }

    // ================================================================
    //  Lifecycle
    // ================================================================

    /**
     * Summon the sword over {@code centre} and play the opening half. Returns
     * null if the shooter is already channelling one, or the entity couldn't
     * be built or spawned.
     */
    public static @Nullable StarSword begin(ServerLevel level, ConstellationDart.Group group,
                                            ServerPlayer shooter, Vec3 centre, Settings s) {
        init();
        // A shooter channels at most one sword at a time.
        if (ofShooter(shooter) != null) return null;
        StarSword sword = TYPE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (sword == null) return null;
        // The sword hovers runeHeight above the cast but never within 6 blocks of the build limit.
        // With centre y 70 and defaults, it sits at 88.
        double y = Math.min(level.getMaxY() - 6.0, centre.y + s.runeHeight());
        sword.snapTo(centre.x, y, centre.z, 0, 0);
        sword.shooter = shooter.getUUID();
        sword.group = group.id;
        sword.settings = s;
        sword.entityData.set(SHOOTER, shooter.getId());
        // This is stored relative to the sword, so the chain start sits below it at -18 with
        // defaults, or higher when the height was capped.
        sword.entityData.set(CHAIN_FROM, new Vector3f(0, (float) (centre.y - y), 0));
        sword.entityData.set(DIMS, new Vector3f(
                (float) s.runeRadius(), (float) s.cloudRadius(), (float) s.swordLength()));
        sword.entityData.set(DIMS2, new Vector3f(
                (float) s.swordWidth(), (float) (s.embedDepth() * s.bladeLength()), (float) s.bladeLength()));
        // The tremble is capped to the low 16 bits because bit 16 of SWING_INFO is reserved for
        // the struck flag set in fire().
        sword.entityData.set(SWING_INFO, Math.clamp(s.swingTremble(), 0, 0xFFFF));

        // Aim at where the shooter is looking from the start.
        sword.aim = aimPoint(level, shooter, s.aimRange(), s.skyAim());
        sword.setTarget(sword.aim.subtract(sword.position()));
        sword.setPhase(CHAIN, s.chainTicks(), level.getGameTime());
        // A sword that fails to spawn is never entered in LIVE.
        if (!level.addFreshEntity(sword)) return null;
        LIVE.put(sword.getUUID(), sword);
        level.playSound(null, centre.x, centre.y, centre.z, AbsurdTerrain.SWORD_GLYPHS.get(),
                SoundSource.PLAYERS, 3.0F, 1.0F);
        return sword;
    }

    private void setTarget(Vec3 rel) {
        entityData.set(TARGET, new Vector3f((float) rel.x, (float) rel.y, (float) rel.z));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            java.util.function.Consumer<StarSword> hook = clientTick;
            if (hook != null) hook.accept(this);
            return;
        }
        ServerLevel level = (ServerLevel) level();
        Settings s = settings;
        // Only begin() sets settings. A sword that reaches the server tick without them removes
        // itself.
        if (s == null) {
            discard();
            return;
        }
        // Make sure the swing packet can find this sword.
        if (!LIVE.containsKey(getUUID())) LIVE.put(getUUID(), this);

        long now = level.getGameTime();
        long age = now - phaseStart;
        int phase = phase();

        // Until the sword is swung it depends on the caster; lost for more
        // than 20 ticks and the cast is cancelled.
        ServerPlayer caster = caster(level);
        // The caster is only watched up to SWING. Once the fall is fixed, it finishes even if the
        // caster is gone.
        boolean tracking = phase <= SWING;
        if (tracking) {
            boolean lost = caster == null || !caster.isAlive() || caster.isSpectator()
                    || caster.distanceTo(this) > s.casterRange();
            if (lost) {
                // The cast is cancelled on the 21st consecutive tick without a usable caster. Any
                // tick with the caster present resets the count.
                if (++missing > 20) {
                    cancel(level);
                    return;
                }
            } else {
                missing = 0;
            }
        }

        switch (phase) {
            case CHAIN -> {
                if (age >= s.chainTicks()) {
                    setPhase(RUNE, s.runeTicks(), now);
                    level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.SWORD_RUNE.get(),
                            SoundSource.PLAYERS, 6.0F, 1.0F);
                    level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.SWORD_THUNDER.get(),
                            SoundSource.WEATHER, 6.0F, 0.8F);
                }
            }
            case RUNE -> {
                // The thunder repeats every 30 ticks, first at tick 17.
                if (age % 30 == 17) level.playSound(null, getX(), getY(), getZ(),
                        AbsurdTerrain.SWORD_THUNDER.get(), SoundSource.WEATHER, 5.0F,
                        0.7F + random.nextFloat() * 0.3F);
                if (age >= s.runeTicks()) {
                    if (caster != null && s.handRaise()) SwordHand.raise(caster, this, s.stash());
                    setPhase(CHARGE, s.chargeTicks(), now);
                    level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.SWORD_CHARGE.get(),
                            SoundSource.PLAYERS, 6.0F, 1.0F);
                    if (caster != null) level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                            AbsurdTerrain.SWORD_RAISE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
            case CHARGE -> {
                updateAim(level, caster, s);
                if (age >= s.chargeTicks()) {
                    // A queued swing needs the caster present when the charge ends. Otherwise the
                    // sword waits in READY.
                    if (swingQueued && caster != null) {
                        // A swing sent during the charge starts as soon as
                        // the charge ends.
                        startSwing(level, caster, s, now);
                    } else {
                        setPhase(READY, s.holdTicks(), now);
                        if (caster != null) SwordHand.phase(caster, 3);
                    }
                }
            }
            case READY -> {
                updateAim(level, caster, s);
                if (age % 30 == 0) level.playSound(null, getX(), getY(), getZ(),
                        AbsurdTerrain.SWORD_CRACKLE.get(), SoundSource.PLAYERS, 4.0F,
                        0.9F + random.nextFloat() * 0.2F);
                if (age >= s.holdTicks()) cancel(level);
            }
            case SWING -> {
                // The blade keeps tracking the view only during the tremble. fire() then uses the
                // last aim.
                if (age < s.swingTremble()) updateAim(level, caster, s);
                if (age == s.swingTremble() && caster != null) {
                    // The swing sound plays once the tremble ends.
                    level.playSound(null, caster.getX(), caster.getY() + 1.5, caster.getZ(),
                            AbsurdTerrain.SWORD_SWING.get(), SoundSource.PLAYERS, 1.5F, 1.0F);
                }
                // This matches the SWING duration set in startSwing: 8 + 5 = 13 ticks with
                // defaults.
                if (age >= s.swingTremble() + s.swingTicks()) fire(level, caster, s, now);
            }
            case FIRE -> fireTick(level, caster, s, now, age);
            case EMBED -> {
                if (age % 40 == 5) level.playSound(null, getX(), getY(), getZ(),
                        AbsurdTerrain.SWORD_HUM.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
                if (age >= s.embedTicks()) {
                    setPhase(DISSIPATE, s.dissipateTicks(), now);
                    Vec3 tip = position().add(dir.scale(tipEnd));
                    level.playSound(null, tip.x, tip.y, tip.z, AbsurdTerrain.SWORD_DISSIPATE.get(),
                            SoundSource.PLAYERS, 3.0F, 1.0F);
                    // The slit is carved as the sword dissipates.
                    carved = carveSlit(level, caster, s);
                    STRIKES.put(getUUID(), new Strike(
                            java.util.List.copyOf(killed), carved,
                            struck ? position().add(dir.scale(impactDistance)) : null));
                }
            }
            case DISSIPATE, FADE -> {
                if (age >= duration()) finish(level);
            }
            default -> {
            }
        }
    }

    // ---- Aiming -----------------------------------------------------

    private @Nullable ServerPlayer caster(ServerLevel level) {
        if (shooter == null) return null;
        // The caster counts only while online and in this sword's level.
        return level.getServer().getPlayerList().getPlayer(shooter) instanceof ServerPlayer p && p.level() == level ? p : null;
    }

    /**
     * True while the caster's hand should be raised: through charge, ready
     * and swing, and for the first few ticks of the fall.
     */
    public boolean handUp() {
        int p = phase();
        if (p == CHARGE || p == READY || p == SWING) return true;
        // The hand stays up for the first 8 ticks of the fall, measured from the server-side phase
        // start.
        return p == FIRE && level().getGameTime() - phaseStart < 8;
    }

    /**
     * Where the blade aims: the first living entity or solid block along the
     * player's view ray within {@code range}. If the ray hits nothing, the
     * ground below a point {@code skyAim} blocks ahead of the player.
     */
    static Vec3 aimPoint(ServerLevel level, Player p, double range, double skyAim) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1.0f);
        Vec3 end = eye.add(look.scale(range));

        BlockHitResult block = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        boolean ground = block.getType() != HitResult.Type.MISS;
        // The entity search below is cut off at the block hit, so entities behind a wall are never
        // picked.
        if (ground) end = block.getLocation();

        EntityHitResult ent = ProjectileUtil.getEntityHitResult(level, p, eye, end,
                p.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
                e -> e instanceof LivingEntity l && l.isAlive() && !e.isSpectator() && !ConstellationDart.isStar(l),
                0.3F);
        // An entity target aims the blade at the centre of its bounding box.
        if (ent != null) return ent.getEntity().getBoundingBox().getCenter();

        if (ground) return end;

        // Nothing hit: look straight down from a point ahead of the player,
        // falling back to the player's own height if that finds no ground.
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When looking straight up or down, there is no horizontal look, so the body yaw supplies
        // the direction.
        flat = flat.lengthSqr() < 1.0e-6 ? TerrainUtil.yawDir(p.getYRot()) : flat.normalize();
        Vec3 over = new Vec3(p.getX(), eye.y + 2, p.getZ()).add(flat.scale(Math.max(0, skyAim)));
        BlockHitResult down = level.clip(new ClipContext(over, over.add(0, -range, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return down.getType() != HitResult.Type.MISS ? down.getLocation()
                : new Vec3(over.x, p.getY(), over.z);
    }

    /** Re-aim at the caster's view, syncing only when the point has moved. */
    private void updateAim(ServerLevel level, @Nullable ServerPlayer caster, Settings s) {
        if (caster == null) return;
        Vec3 a = aimPoint(level, caster, s.aimRange(), s.skyAim());
        // The target is resynced only when the aim moves more than 0.1 blocks (0.01 squared).
        if (aim == null || a.distanceToSqr(aim) > 0.01) {
            aim = a;
            setTarget(a.subtract(position()));
        }
    }

    // ---- The swing --------------------------------------------------

    /**
     * The shooter's swing request: queued while the sword is still charging,
     * started at once while it is ready, refused otherwise.
     */
    public boolean swing(ServerLevel level, ServerPlayer player) {
        if (!player.getUUID().equals(shooter) || settings == null) return false;
        int p = phase();
        if (p == CHARGE) {
            swingQueued = true;
            return true;
        }
        if (p != READY) return false;
        startSwing(level, player, settings, level.getGameTime());
        return true;
    }

    /** Start the swing: the tremble, then the fall. */
    private void startSwing(ServerLevel level, ServerPlayer caster, Settings s, long now) {
        setPhase(SWING, s.swingTremble() + s.swingTicks(), now);
        SwordHand.phase(caster, 2);
        level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.SWORD_CRACKLE.get(),
                SoundSource.PLAYERS, 5.0F, 1.2F);
    }

    // ---- The fall ---------------------------------------------------

    /**
     * Fix the fall: the direction, where the tip meets the ground (found by a
     * raycast), and how many ticks the drop takes.
     */
    private void fire(ServerLevel level, @Nullable ServerPlayer caster, Settings s, long now) {
        Vec3 o = position();
        // Without an aim, the blade points 50 blocks straight down.
        Vec3 a = aim != null ? aim : o.add(0, -50, 0);
        Vec3 d = a.subtract(o);
        // An aim at the sword's own position falls back to straight down.
        dir = d.lengthSqr() < 1.0e-4 ? new Vec3(0, -1, 0) : d.normalize();
        // dir × up is horizontal and perpendicular to the blade. It is zero when the fall is
        // straight up or down, hence the yaw-based fallback below.
        Vec3 flat = dir.cross(new Vec3(0, 1, 0));
        if (flat.lengthSqr() < 1.0e-4) flat = caster != null ? TerrainUtil.yawDir(caster.getYRot() + 90) : new Vec3(1, 0, 0);
        side = flat.normalize();

        // The fall starts with the tip one blade length out.
        double blade = s.bladeLength();
        tipStart = blade;

        // Where the tip meets the first solid block along the line, if any
        // within reach.
        Vec3 hit = earth(level, o.add(dir.scale(blade)),
                o.add(dir.scale(blade + s.strikeReach())));
        if (hit != null) {
            struck = true;
            impactDistance = hit.distanceTo(o);
            // The tip ends buried past the impact point by embedDepth times the blade length. With
            // defaults that is 0.30 × 30 = 9 blocks.
            tipEnd = impactDistance + s.embedDepth() * blade;
        } else {
            struck = false;
            // With no earth in reach, the tip travels the whole reach and nothing is buried.
            impactDistance = blade + s.strikeReach();
            tipEnd = impactDistance;
        }
        // This guarantees the fall covers at least one block, so the travel in the tick count is
        // never zero or negative.
        tipEnd = Math.max(tipEnd, tipStart + 1.0);

        // The fall takes ceil(travel / speed) ticks, clamped to 2..60, and a speed under 0.5 is
        // raised to 0.5. With defaults (blade 30, embed 9) and earth 100 blocks out, tipEnd is 109
        // and the travel is 79, so 79 / 9.0 gives 9 ticks. With no earth, tipEnd is 350 and the
        // travel is 320, giving 36 ticks.
        int ticks = Mth.clamp((int) Math.ceil((tipEnd - tipStart) / Math.max(0.5, s.fireSpeed())), 2, 60);
        prevTip = tipStart;

        setTarget(dir.scale(tipEnd));
        // DIMS2 is rewritten for the fall. y becomes the real buried depth, which is 0 with no
        // earth, and z becomes the starting tip distance.
        entityData.set(DIMS2, new Vector3f((float) s.swordWidth(),
                (float) (tipEnd - impactDistance), (float) tipStart));
        // The tremble is capped at 16 bits so it never spills into bit 16, which carries the
        // struck-earth flag.
        entityData.set(SWING_INFO,
                Math.clamp(s.swingTremble(), 0, 0xFFFF) | (struck ? 0x10000 : 0));

        setPhase(FIRE, ticks, now);
        level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.SWORD_FALL.get(),
                SoundSource.PLAYERS, 8.0F, 1.0F);
    }

    /**
     * The first solid block along the line, reported as the point where the
     * line enters its collision shape. Fragile blocks and unloaded chunks
     * don't count.
     */
    static @Nullable Vec3 earth(Level level, Vec3 from, Vec3 to) {
        return BlockGetter.traverseBlocks(from, to, level, (l, p) -> {
            // Unloaded chunks return null, so the traversal goes on past them as if they were
            // empty.
            if (!l.hasChunkAt(p)) return null;
            BlockState st = l.getBlockState(p);
            VoxelShape shape = st.getCollisionShape(l, p);
            if (shape.isEmpty() || ConstellationStar.fragile(l, p, st)) return null;
            BlockHitResult r = shape.clip(from, to, p);
            // A block whose shape the line misses within its cell does not stop the search.
            return r == null ? null : r.getLocation();
        }, l -> null);
    }

    /** One tick of the fall: sweep the blade, and on the last tick strike. */
    private void fireTick(ServerLevel level, @Nullable ServerPlayer caster, Settings s, long now, long age) {
        int ticks = duration();

        // The tip eases in quadratically over the fall.
        double u = Mth.clamp((double) (age + 1) / ticks, 0, 1);
        // u uses age + 1, as the client's drawn tip does, so the last tick (age = ticks - 1)
        // lands exactly on tipEnd. The phase starts in the tick that calls fire, so the first fall
        // tick has age 1: with 9 ticks it moves the tip from 30 to about 33.9, and the steps grow
        // after that.
        double tip = tipStart + (tipEnd - tipStart) * u * u;
        Vec3 o = position();
        // The swept segment runs from the previous tick's tip back a full sword length to the new
        // tip, so consecutive ticks overlap and nothing between the old and new tip is skipped. On
        // the first tick with defaults, prevTip is 30 and the sword is 40 long, so the tail sits
        // at -10, behind the origin.
        double tail = Math.min(prevTip, tip) - s.swordLength();

        Vec3 a = o.add(dir.scale(tail));
        Vec3 b = o.add(dir.scale(tip));
        sweep(level, caster, s, a, b, s.swordWidth() * 0.5 + 0.3);
        prevTip = tip;

        // The strike, shock and phase change happen only on the final fall tick. Earlier ticks
        // only sweep.
        if (age + 1 < ticks) return; // age is the index of the tick just run

        if (!struck) {
            // Nothing to strike within reach: fade out unused.
            setPhase(FADE, s.fadeTicks(), now);
            // A miss is still recorded, with no blocks carved and no impact point.
            STRIKES.put(getUUID(), new Strike(java.util.List.copyOf(killed), 0, null));
            return;
        }

        Vec3 at = o.add(dir.scale(impactDistance));
        // Everything within the kill radius of the impact point dies too.
        sweep(level, caster, s, at, at, s.killRadius());
        if (s.shock()) shock(level, caster, s, at);
        level.playSound(null, at.x, at.y, at.z, AbsurdTerrain.SWORD_STRIKE.get(),
                SoundSource.PLAYERS, 8.0F, 1.0F);
        level.playSound(null, at.x, at.y, at.z, AbsurdTerrain.SWORD_THUNDER.get(),
                SoundSource.WEATHER, 8.0F, 0.6F);
        setPhase(EMBED, s.embedTicks(), now);
    }

    /**
     * Kill everything whose bounding box comes within {@code radius} of the
     * segment {@code a→b}.
     */
    private void sweep(ServerLevel level, @Nullable ServerPlayer caster, Settings s, Vec3 a, Vec3 b, double radius) {
        // The margin of 2 on the query box only widens the candidate search. The exact test is
        // segmentDistance against each entity's box.
        AABB box = new AABB(a, b).inflate(radius + 2.0);
        var source = FwipDamageTypes.source(level, AbsurdTerrain.STAR_SWORD_DAMAGE, this, caster);
        java.util.List<net.minecraft.world.entity.Entity> targets = level.getEntities(
                (net.minecraft.world.entity.Entity) null, box,
                e -> e instanceof LivingEntity || e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragonPart);
        for (net.minecraft.world.entity.Entity e : targets) {
            // Measured against the real bounding box, not the entity's centre.
            AABB eb = e.getBoundingBox();
            if (segmentDistance(a, b, eb) > radius) continue;

            if (e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragonPart part) {
                // A hit on any part damages the dragon itself.
                if (part.parentMob.isAlive()) {
                    part.hurtServer(level, source, Float.MAX_VALUE);
                    // The parent is recorded once. Later parts in the same or a later sweep see it
                    // dead at the isAlive check and are skipped.
                    if (!part.parentMob.isAlive() || part.parentMob.getHealth() <= 0.0F) killed.add(part.parentMob);
                }
                continue;
            }

            LivingEntity l = (LivingEntity) e;
            if (!hits(l, s)) continue;
            // Clear the invulnerability timers so the hit always lands.
            l.setInvulnerableTime(0);
            l.damageCooldownTime = 0;
            l.hurtServer(level, source, Float.MAX_VALUE);
            if (!l.isAlive() || l.getHealth() <= 0.0F) killed.add(l);
        }
    }

    boolean hits(LivingEntity e, Settings s) {
        if (!e.isAlive()) return false;
        if (e instanceof Player p) {
            if (p.isSpectator()) return false;
            // The order matters: creative players are spared unless hitsCreative is set, and then
            // every player is spared unless hitsPlayers is set.
            if (p.isCreative() && !s.hitsCreative()) return false;
            if (!s.hitsPlayers()) return false;
        }
        if (e.getUUID().equals(shooter) && !s.hitsShooter()) return false;
        // Never the constellation's own creatures.
        return !(e instanceof StarHound) && !(e instanceof StarFrog);
    }

    /**
     * Minimum distance from a segment to an axis-aligned box, sampled along
     * the segment every half block.
     */
    static double segmentDistance(Vec3 a, Vec3 b, AABB box) {
        double len = a.distanceTo(b);
        // The segment is sampled every half block: a 10-block segment gives 20 steps and 21 sample
        // points. A zero-length segment still checks its single point.
        int steps = Math.max(1, (int) Math.ceil(len / 0.5));
        double best = Double.MAX_VALUE;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = a.lerp(b, (double) i / steps);
            // Each axis gap is zero when the point lies within the box on that axis, so a point
            // inside the box measures 0.
            double dx = Math.max(Math.max(box.minX - p.x, 0.0), p.x - box.maxX);
            double dy = Math.max(Math.max(box.minY - p.y, 0.0), p.y - box.maxY);
            double dz = Math.max(Math.max(box.minZ - p.z, 0.0), p.z - box.maxZ);
            best = Math.min(best, Math.sqrt(dx * dx + dy * dy + dz * dz));
            if (best == 0.0) return 0.0;
        }
        return best;
    }

    /** The seismic shock: everything near the strike is thrown outward and up. */
    private void shock(ServerLevel level, @Nullable ServerPlayer caster, Settings s, Vec3 at) {
        double r = s.shockRadius();
        if (r <= 0 || s.shockStrength() <= 0) return;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r))) {
            if (!e.isAlive() || e.getUUID().equals(shooter)) continue;
            if (e instanceof StarHound || e instanceof StarFrog) continue;
            // Unlike the kill sweep, the shock ignores hitsPlayers, hitsShooter and hitsCreative.
            // It always spares the shooter, spectators and creative players.
            if (e instanceof Player p && (p.isSpectator() || p.isCreative())) continue;
            Vec3 away = e.position().subtract(at);
            double dist = away.length();
            if (dist > r) continue;
            Vec3 flat = new Vec3(away.x, 0, away.z);
            // An entity standing exactly over the impact is pushed along +x.
            flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : flat.normalize();
            // Strength falls off linearly to zero at the radius. With defaults and an entity 5
            // blocks away, k = 1.4 × 0.5 = 0.7, and the upward push is 0.35 × 0.7 + 0.1 = 0.345.
            double k = s.shockStrength() * (1.0 - dist / r);
            AbsurdTerrain.setVelocity(e, e.getDeltaMovement()
                    .add(flat.scale(k)).add(0, 0.35 * k + 0.1, 0));
        }
    }

    // ---- Carving the slit -------------------------------------------

    /**
     * Carve the buried blade's shape out of the ground: a slab
     * {@code slitThickness} thick, as wide as the blade and narrowing into
     * the point. With restore ticks set, removals go through the ledger and
     * come back later. Returns the number of blocks removed.
     */
    private int carveSlit(ServerLevel level, @Nullable ServerPlayer caster, Settings s) {
        // Carving needs a real strike, the slit option, and mob griefing allowed here. carveNow
        // before the fall therefore carves nothing.
        if (!struck || !s.slit() || !Protection.mobGriefing(level, this)) return 0;
        Vec3 o = position();
        // Carve around where the tip rests.
        Vec3 tip = o.add(dir.scale(tipEnd));
        // This is the buried length of the blade past the impact point, 9 blocks with defaults. It
        // is zero when nothing was struck.
        double depth = Math.max(0.0, tipEnd - impactDistance);
        // The tapered point is a quarter of the blade, 7.5 blocks with defaults, but never shorter
        // than 0.5 so the division below stays finite.
        double tipLen = Math.max(0.5, s.bladeLength() * Settings.TIP);
        double halfW = s.swordWidth() * 0.5;
        double halfT = s.slitThickness() * 0.5;
        // side is perpendicular to dir, so this gives the third axis of the blade's frame.
        Vec3 normal = side.cross(dir).normalize(); // the blade's flat axis
        // The search box runs from the tip back one block past the buried length and is widened by
        // half the blade width plus 1.5.
        Vec3 top = tip.subtract(dir.scale(depth + 1));
        AABB box = new AABB(tip, top).inflate(halfW + 1.5);
        boolean restore = s.slitRestoreTicks() > 0;
        int n = 0, x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX),
                y0 = Mth.floor(box.minY), y1 = Mth.floor(box.maxY),
                z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    Vec3 rel = new Vec3(x + 0.5 - tip.x, y + 0.5 - tip.y, z + 0.5 - tip.z);
                    double along = -rel.dot(dir); // > 0 back up the blade from the tip
                    // The 0.6 margin lets blocks whose centres sit just beyond either end of the
                    // buried length still be carved.
                    if (along < -0.6 || along > depth + 0.6) continue;
                    // Half-width ramping from zero at the tip to the full
                    // blade width.
                    double w = halfW * Mth.clamp(along / tipLen, 0.0, 1.0) + 0.45;
                    if (Math.abs(rel.dot(side)) > w) continue;
                    if (Math.abs(rel.dot(normal)) > halfT + 0.45) continue;
                    m.set(x, y, z);
                    // Each call gets a position that the next loop step won't change.
                    BlockPos pos = m.immutable();
                    if (!level.isLoaded(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    // Air and any block holding fluid, including waterlogged ones, are left in
                    // place.
                    if (state.isAir() || !state.getFluidState().isEmpty()) continue;
                    // Skip block entities, unbreakable and too resistant blocks.
                    if (state.hasBlockEntity() || state.getDestroySpeed(level, pos) < 0.0F
                            || state.getBlock().getExplosionResistance() > s.slitMaxResistance()) continue;
                    if (WorldChangeLedger.isRecorded(level, pos)) continue;
                    if (!Protection.canBreak(level, pos, caster)) continue;
                    // n counts only removals that happened. The ledger path skips a failed place,
                    // and the drop path counts only when destroyBlock reports success.
                    if (restore) {
                        if (!WorldChangeLedger.place(level, pos, Blocks.AIR.defaultBlockState(),
                                OWNER, s.slitRestoreTicks(), null, 35)) continue;
                    } else if (s.slitDrops()) {
                        if (level.destroyBlock(pos, true, this)) n++;
                        continue;
                    } else {
                        // Flag 3 notifies neighbours and sends the change to clients.
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                    n++;
                }
            }
        }
        return n;
    }

    // ================================================================
    //  Endings
    // ================================================================

    /** The shooter broke off: back to hand mode, and a fading flash. */
    public void cancel(ServerLevel level) {
        int p = phase();
        // Too late to abort once it's committed to strike.
        if (p >= FIRE || settings == null) return;
        setPhase(FADE, settings.fadeTicks(), level.getGameTime());
        ServerPlayer caster = caster(level);
        if (caster != null) SwordHand.lower(caster);
        level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.SWORD_DISSIPATE.get(),
                SoundSource.PLAYERS, 4.0F, 0.8F);
    }

    /** Tell the host dart the sword is done, then remove it. */
    private void finish(ServerLevel level) {
        // finished is shared with remove(), so swordDone is reported once whichever path ends the
        // sword first.
        if (finished) return;
        finished = true;
        ConstellationDart d = ConstellationDart.get();
        if (d != null) d.swordDone(level, group);
        discard();
    }

    /**
     * Removal by any path other than {@link #finish} still lowers the
     * caster's hand and reports back to the host dart.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide()) {
            // LIVE is only filled on the server, so removal from it happens there too.
            LIVE.remove(getUUID());
            // This covers discard from elsewhere, for example the null-settings check in tick. The
            // hand is lowered and the dart is told once.
            if (!finished && level() instanceof ServerLevel level) {
                finished = true;
                ServerPlayer caster = caster(level);
                if (caster != null) SwordHand.lower(caster);
                ConstellationDart d = ConstellationDart.get();
                if (d != null) d.swordDone(level, group);
            }
        }
        super.remove(reason);
    }

    // ---- Accessors ----------------------------------------------------

    /** Carve immediately rather than waiting for the embed phase. */
    public int carveNow(ServerLevel level) {
        Settings s = settings;
        return s == null ? 0 : carveSlit(level, caster(level), s);
    }

    public List<LivingEntity> killedSoFar() {
        // Callers get a snapshot that won't change as the sweep adds kills.
        return List.copyOf(killed);
    }

    public Vec3 direction() {
        // Before the fall is fixed this is straight down.
        return dir;
    }

    public @Nullable UUID groupId() {
        return group;
    }

    public @Nullable UUID shooterId() {
        return shooter;
    }
}
