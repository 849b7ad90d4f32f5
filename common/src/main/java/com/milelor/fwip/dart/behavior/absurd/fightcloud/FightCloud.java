package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.PotionTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownLingeringPotion;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A cloud of fight.
 *
 * <ol>
 * <li><b>Forming</b> - held mobs glide in from where they stood.
 * <li><b>Brawling</b> - absorbed mobs and pulled-in players fight each other
 *     on a staggered hit interval. The cloud wanders, can be kicked, eats
 *     food, grabs weapons and soaks up thrown potions. Knocked-out fighters
 *     fly out limp; players can wriggle their way out.
 * <li><b>Bursting</b> - the cloud pops and everyone still inside flies out
 *     dazed.
 * </ol>
 */
public class FightCloud extends Entity implements TemporaryEntity {

    /**
     * Phase values follow the order in the class comment: forming, then brawling, then bursting.
     * They are plain ints, so they fit the INT data slots below.
     */
    public static final int FORMING = 0;
    public static final int BRAWLING = 1;
    public static final int BURSTING = 2;

    /**
     * defineId hands out ids in declaration order, after those Entity already took. Adding,
     * removing or moving one of these shifts the ids of every slot after it, so server and client
     * must run the same declarations.
     */
    private static final EntityDataAccessor<Integer> DATA_FIGHTERS =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE_START =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SEED =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.INT);
    /**
     * The radius travels as a float, unlike the int slots above it.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.FLOAT);

    /**
     * Each effect id is built by Fwip.id from its path string. Renaming a path gives a different
     * id, and anything matching the old one stops matching.
     */
    public static final Identifier FX_HIT = Fwip.id("fight_cloud_hit");
    public static final Identifier FX_BOOF = Fwip.id("fight_cloud_boof");
    public static final Identifier FX_MUNCH = Fwip.id("fight_cloud_munch");
    public static final Identifier FX_GRAB = Fwip.id("fight_cloud_grab");
    /** A player is pulled into the cloud. */
    public static final Identifier FX_SPROING = Fwip.id("fight_cloud_sproing");
    /** A fighter is knocked out. */
    public static final Identifier FX_KNOCKOUT = Fwip.id("fight_cloud_knockout");
    /** A player goes pop. */
    public static final Identifier FX_POP = Fwip.id("fight_cloud_pop");
    /** A potion does not burst, it soaks in. */
    public static final Identifier FX_POTION = Fwip.id("fight_cloud_potion");
    public static final String _UNUSED_DO_NOT_USE = null;

    /** Hold key while fighters are yanked in during formation. */
    private static final String YANK = "fwip:fight_yank";
    /** Hold key, and visual key (the cloud's entity id), for a player inside a cloud. */
    private static final String INSIDE = "fwip:fight_cloud";
    /** Visual key: how many escape jumps the player inside has made. */
    private static final String WRIGGLE = "fwip:fight_wriggle";
    /** Gravity modifier that floats a player inside the cloud. */
    private static final Identifier FLOAT_ID = Fwip.id("fight_cloud_float");

    /** Which cloud each player inside one is in, by the player's UUID. Server side. */
    static final Map<UUID, FightCloud> PLAYERS = new HashMap<>();
    /** Which cloud each fighter body belongs to: the live mobs while forming, then the bodies held inside. */
    static final Map<LivingEntity, FightCloud> BODIES = new IdentityHashMap<>();

    /** Client-side per-tick hook (the roll and the looks); set by the client. */
    public static Consumer<FightCloud> clientTick = c -> {};

    /** Forgets every cloud's players and bodies (server stop). */
    static void clearAll() {
        PLAYERS.clear();
        BODIES.clear();
    }

    /** The cloud the entity is fighting in (or being yanked into), or null. */
    public static @Nullable FightCloud of(LivingEntity e) {
        if (e instanceof Player p) return PLAYERS.get(p.getUUID());
        return BODIES.get(e);
    }

    /**
     * Starts a cloud at the average position of {@code who}: held fighters glide in over the
     * formation ticks, or are taken in at once when {@code instant}. Null when there is no dart
     * config, fewer than two fighters, or the cloud could not be added.
     */
    static @Nullable FightCloud start(ServerLevel level, List<? extends LivingEntity> who, boolean instant) {
        FightCloudDart d = FightCloudDart.get();
        if (d == null || who.size() < 2) return null;
        FightCloud cloud = new FightCloud(FightCloudDart.CLOUD.get(), level);
        Vec3 sum = Vec3.ZERO;
        for (LivingEntity e : who) sum = sum.add(e.position());
        Vec3 mid = sum.scale(1.0 / who.size());
        cloud.setPos(mid.x, mid.y, mid.z);
        RandomSource r = FwipRandom.get(level);
        cloud.entityData.set(DATA_SEED, r.nextInt());
        cloud.setRadius((float) d.radiusFor(who.size()));
        cloud.duration = d.duration.i();
        cloud.setPhase(FORMING);
        if (!level.addFreshEntity(cloud)) return null;
        for (LivingEntity e : who) {
            Fighter f = e instanceof Player p ? new Fighter(cloud.nextSlot++, null, p.getUUID())
                    : new Fighter(cloud.nextSlot++, e, null);
            cloud.fighters.add(f);
            cloud.starts.put(f.slot, e.position());
            if (e instanceof Player p) PLAYERS.put(p.getUUID(), cloud);
            else BODIES.put(e, cloud);
            MobControl.hold(e, YANK, MobControl.Hold.FROZEN);
            if (e instanceof Mob m) m.getNavigation().stop();
        }
        cloud.fightersChanged();
        if (instant) cloud.close(level, d);
        return cloud;
    }

    /** The fighters, in slot order. */
    final List<Fighter> fighters = new ArrayList<>();
    /** Where each slot's fighter stood when the cloud formed (for the yank trails). */
    private final Map<Integer, Vec3> starts = new HashMap<>();
    private int nextSlot;

    /** Ticks the brawl lasts; set from the config at start. */
    int duration = 600;
    /** Wander speed in blocks per tick; negative uses the config's. */
    double wanderOverride = -1;
    /** Ticks between one fighter's strikes; 0 or less uses the config's. */
    private int hitIntervalOverride;

    /** Ticks brawled so far. */
    private int brawlAge;
    /** Brawl age of the next bite of food. */
    private int nextEat;
    private int nextYelp;
    /** Ticks until the wander picks a new heading, and that heading (radians). */
    private int wanderTurn;
    private double wanderYaw;
    /** Rolling out a kick: friction stops it, not the wander. */
    private boolean rolling;
    private boolean grounded;

    /** Client-side roll, driven by {@link #clientTick}. */
    public float roll;
    public float rollO;
    public float rollAxisX = 1.0F;
    public float rollAxisZ;

    public FightCloud(EntityType<? extends FightCloud> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_FIGHTERS, 0);
        builder.define(DATA_PHASE, FORMING);
        builder.define(DATA_PHASE_START, 0);
        builder.define(DATA_SEED, 0);
        builder.define(DATA_RADIUS, 1.5F);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_RADIUS.equals(key)) refreshDimensions();
    }

    /** The box is the sphere's bounding cube, standing on the cloud's position. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        float size = radius() * 2.0F;
        return EntityDimensions.fixed(size, size);
    }

    // ---- state ----

    /** The sphere's centre: the position is the bottom of the sphere. */
    public Vec3 centre() {
        return position().add(0.0, radius(), 0.0);
    }

    public float radius() {
        return entityData.get(DATA_RADIUS);
    }

    /** {@link #FORMING}, {@link #BRAWLING} or {@link #BURSTING}. */
    public int phase() {
        return entityData.get(DATA_PHASE);
    }

    /** Ticks since the current phase began, plus the partial tick. */
    public float phaseAge(float partial) {
        return Math.max(0L, level().getGameTime() - entityData.get(DATA_PHASE_START)) + partial;
    }

    public int seed() {
        return entityData.get(DATA_SEED);
    }

    public int fighterCount() {
        return entityData.get(DATA_FIGHTERS);
    }

    public boolean isEnded() {
        return phase() == BURSTING;
    }

    /** The sphere grows with the fighters; the box follows it. */
    private void setRadius(float radius) {
        entityData.set(DATA_RADIUS, radius);
        refreshDimensions();
    }

    private void setPhase(int phase) {
        entityData.set(DATA_PHASE, phase);
        entityData.set(DATA_PHASE_START, (int) level().getGameTime());
    }

    /** The fighters' living entities: bodies and the players inside. Empty on the client. */
    public List<LivingEntity> fighterEntities() {
        List<LivingEntity> out = new ArrayList<>();
        if (!(level() instanceof ServerLevel level)) return out;
        for (Fighter f : fighters) {
            LivingEntity e = f.living(level);
            if (e != null) out.add(e);
        }
        return out;
    }

    /** Weapons the fighter has grabbed in this cloud. */
    public int weaponsOf(LivingEntity e) {
        Fighter f = fighterOf(e);
        return f == null ? 0 : f.weapons.size();
    }

    private @Nullable Fighter fighterOf(LivingEntity e) {
        for (Fighter f : fighters) {
            if (f.body == e || f.player != null && e instanceof Player && f.player.equals(e.getUUID())) return f;
        }
        return null;
    }

    private int hitInterval(FightCloudDart d) {
        return hitIntervalOverride > 0 ? hitIntervalOverride : Math.max(1, d.hitInterval.i());
    }

    private double wanderSpeed(FightCloudDart d) {
        return wanderOverride >= 0 ? wanderOverride : d.wanderSpeed.d();
    }

    /** Pins the strike interval and staggers every fighter's next strike over it. */
    void overrideHitInterval(int ticks) {
        hitIntervalOverride = ticks;
        stagger(Math.max(1, ticks));
    }

    private void stagger(int interval) {
        RandomSource r = FwipRandom.get(level());
        for (Fighter f : fighters) f.phase = brawlAge + 1 + r.nextInt(interval);
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            clientTick.accept(this);
            return;
        }
        FightCloudDart d = FightCloudDart.get();
        if (d == null) {
            discard();
            return;
        }
        switch (phase()) {
            case FORMING -> tickForming(level, d);
            case BRAWLING -> tickBrawling(level, d);
            default -> {
                if (phaseAge(0.0F) >= d.burstTicks.i()) discard();
            }
        }
    }

    /** Held fighters glide from where they stood to the cloud, then it closes around them. */
    private void tickForming(ServerLevel level, FightCloudDart d) {
        int total = Math.max(1, d.formationTicks.i());
        double t = Math.min(1.0, phaseAge(0.0F) / total);
        Vec3 to = position();
        boolean changed = false;
        for (Fighter f : new ArrayList<>(fighters)) {
            LivingEntity e = f.living(level);
            if (e == null || !e.isAlive() || e.isRemoved()) {
                fighters.remove(f);
                if (f.body != null) BODIES.remove(f.body);
                if (f.player != null) PLAYERS.remove(f.player, this);
                changed = true;
                continue;
            }
            Vec3 from = starts.getOrDefault(f.slot, e.position());
            Vec3 at = from.lerp(to, t);
            if (e instanceof ServerPlayer) e.teleportTo(at.x, at.y, at.z);
            else e.setPos(at.x, at.y, at.z);
            e.setDeltaMovement(Vec3.ZERO);
            e.resetFallDistance();
            e.needsSync = true;
        }
        if (changed) fightersChanged();
        if (fighters.size() < 2) {
            end(level);
            return;
        }
        if (phaseAge(0.0F) >= total) close(level, d);
    }

    /** The cloud closes: mobs are taken out of the world into it, players are held inside. */
    private void close(ServerLevel level, FightCloudDart d) {
        List<Fighter> was = new ArrayList<>(fighters);
        fighters.clear();
        for (Fighter f : was) {
            LivingEntity e = f.living(level);
            if (e == null) continue;
            MobControl.release(e, YANK);
            if (f.isPlayer()) {
                PLAYERS.remove(f.player, this);
                if (e instanceof Player p) takePlayer(level, p, f.slot);
                continue;
            }
            BODIES.remove(e);
            Fighter in = takeBody(level, e, f.slot);
            if (in != null) fighters.add(in);
        }
        setPhase(BRAWLING);
        brawlAge = 0;
        setRadius((float) d.radiusFor(Math.max(2, fighters.size())));
        stagger(hitInterval(d));
        RandomSource r = FwipRandom.get(level);
        nextYelp = d.yelpMin.i() + r.nextInt(Math.max(1, d.yelpMax.i() - d.yelpMin.i() + 1));
        wanderYaw = r.nextDouble() * Math.PI * 2.0;
        Vec3 c = centre();
        sound(level, c, FightCloudSounds.WHOOMP.get(), 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 12, radius() * 0.5, radius() * 0.5, radius() * 0.5, 0.05);
        fightersChanged();
    }

    /** Saves the mob, removes it from the world and keeps its detached copy as a fighter. */
    private @Nullable Fighter takeBody(ServerLevel level, LivingEntity e, int slot) {
        e.stopRiding();
        e.ejectPassengers();
        if (e instanceof Mob m && m.isLeashed()) m.dropLeash();
        CompoundTag tag = Fighter.saveWithId(e);
        if (tag == null) return null;
        LivingEntity body = Fighter.detachedFrom(level, tag);
        if (body == null) return null;
        FightMemory.forget(e);
        e.remove(RemovalReason.CHANGED_DIMENSION);
        Vec3 c = centre();
        body.setPos(c.x, c.y - body.getBbHeight() * 0.5, c.z);
        body.setDeltaMovement(Vec3.ZERO);
        Fighter f = new Fighter(slot, body, null);
        f.visual = FightCloudRosterPayload.visual(body.getType(), tag);
        BODIES.put(body, this);
        return f;
    }

    /** Takes a player in: held, floating, hidden, and told which cloud they are in. */
    private void takePlayer(ServerLevel level, Player p, int slot) {
        Fighter f = new Fighter(slot, null, p.getUUID());
        f.lastJump = p instanceof ServerPlayer sp && sp.getLastClientInput().jump();
        FightCloudDart d = FightCloudDart.get();
        if (d != null && phase() == BRAWLING) f.phase = brawlAge + 1 + FwipRandom.get(level).nextInt(hitInterval(d));
        fighters.add(f);
        PLAYERS.put(p.getUUID(), this);
        holdPlayer(p);
        Vec3 at = holdPoint(p);
        p.teleportTo(at.x, at.y, at.z);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        DartDataManager.setVisual(p, INSIDE, getId());
        DartDataManager.clearVisual(p, WRIGGLE);
        fx(FX_SPROING, p.getId(), p.position(), Vec3.ZERO, f.slot);
        sound(level, p.position(), FightCloudSounds.SPROING.get(), 1.0F, 1.0F);
    }

    private static void holdPlayer(Player p) {
        if (!MobControl.isHeld(p, INSIDE)) MobControl.hold(p, INSIDE, MobControl.Hold.FROZEN);
        AttributeInstance gravity = p.getAttribute(Attributes.GRAVITY);
        if (gravity != null && !gravity.hasModifier(FLOAT_ID)) {
            gravity.addTransientModifier(new AttributeModifier(FLOAT_ID, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private Vec3 holdPoint(Entity e) {
        return centre().subtract(0.0, e.getBbHeight() * 0.5, 0.0);
    }

    /** Lets a player go: no longer held, floating or shown inside. The caller places them. */
    public void releasePlayer(Player p) {
        PLAYERS.remove(p.getUUID(), this);
        boolean had = fighters.removeIf(f -> p.getUUID().equals(f.player));
        MobControl.release(p, INSIDE);
        AttributeInstance gravity = p.getAttribute(Attributes.GRAVITY);
        if (gravity != null) gravity.removeModifier(FLOAT_ID);
        DartDataManager.clearVisual(p, INSIDE);
        DartDataManager.clearVisual(p, WRIGGLE);
        if (had) fightersChanged();
    }

    private void tickBrawling(ServerLevel level, FightCloudDart d) {
        brawlAge++;
        for (Fighter f : new ArrayList<>(fighters)) {
            if (!fighters.contains(f)) continue;
            LivingEntity e = f.living(level);
            if (f.isPlayer()) {
                if (!(e instanceof Player p)) {
                    fighters.remove(f);
                    PLAYERS.remove(f.player, this);
                    fightersChanged();
                    continue;
                }
                tickPlayer(level, d, f, p);
            } else if (e == null || e.isRemoved()) {
                fighters.remove(f);
                fightersChanged();
            } else if (e.getHealth() <= 0.0F) {
                // Brought down by something other than a strike: knocked out like one.
                DamageSource src = e.getLastDamageSource();
                e.setHealth(1.0F);
                markKnockedOut(e, src != null ? src : FightCloudDart.brawlSource(level, this, null));
            }
        }
        if (isEnded() || over(level)) return;
        if (brawlAge >= duration) {
            end(level);
            return;
        }

        int interval = hitInterval(d);
        for (Fighter f : new ArrayList<>(fighters)) {
            if (isEnded()) return;
            if (!fighters.contains(f) || brawlAge < f.phase) continue;
            f.phase = brawlAge + interval;
            swing(level, f);
        }
        if (isEnded()) return;

        move(level, d);
        if (d.pullsPlayers.on()) pullPlayers(level);
        bounce(level, d);
        items(level, d);
        yelp(level, d);
    }

    /** A player inside: kept at the hold point, and every fresh jump press wriggles toward escape. */
    private void tickPlayer(ServerLevel level, FightCloudDart d, Fighter f, Player p) {
        holdPlayer(p);
        DartDataManager.setVisual(p, INSIDE, getId());
        p.resetFallDistance();
        Vec3 at = holdPoint(p);
        if (p.position().distanceTo(at) > radius() * 0.75) p.teleportTo(at.x, at.y, at.z);
        boolean jump = p instanceof ServerPlayer sp && sp.getLastClientInput().jump();
        if (jump && !f.lastJump) {
            f.wriggles++;
            DartDataManager.setVisual(p, WRIGGLE, f.wriggles);
            sound(level, p.position(), FightCloudSounds.WRIGGLE.get(), 0.7F, 0.9F + FwipRandom.get(level).nextFloat() * 0.3F);
            if (f.wriggles >= d.escapePresses.i()) {
                f.lastJump = jump;
                escape(level, d, p);
                return;
            }
        }
        f.lastJump = jump;
    }

    /** Out through the wall, tossed up and away; dazed on landing. */
    private void escape(ServerLevel level, FightCloudDart d, Player p) {
        releasePlayer(p);
        Vec3 dir = new Vec3(p.getX() - getX(), 0.0, p.getZ() - getZ());
        if (dir.lengthSqr() < 1.0e-6) dir = randomFlat(level);
        dir = dir.normalize();
        double out = radius() + p.getBbWidth() * 0.5 + 0.1;
        p.teleportTo(getX() + dir.x * out, getY(), getZ() + dir.z * out);
        p.setDeltaMovement(FightCloudDart.throwVelocity(dir, d.escapeLand.d(), d.escapeHop.d(), 0.0));
        p.needsSync = true;
        p.syncVelocity = true;
        PoppedOut.start(p, d.dazedTicks.i());
        fx(FX_POP, p.getId(), p.position(), dir, 0);
        sound(level, p.position(), FightCloudSounds.POP.get(), 1.0F, 1.0F);
        over(level);
    }

    /** Ends the brawl when fewer than two fighters are left, or all are on one side. */
    private boolean over(ServerLevel level) {
        List<LivingEntity> in = fighterEntities();
        boolean oneSide = true;
        for (int i = 0; i < in.size() && oneSide; i++)
            for (int j = i + 1; j < in.size(); j++)
                if (!Fighter.sameSide(in.get(i), in.get(j))) {
                    oneSide = false;
                    break;
                }
        if (in.size() >= 2 && !oneSide) return false;
        end(level);
        return true;
    }

    /** Forces one strike by this fighter now. */
    void swingNow(ServerLevel level, LivingEntity attacker) {
        Fighter f = fighterOf(attacker);
        if (f != null && phase() == BRAWLING) swing(level, f);
    }

    /**
     * One strike: the attacker hits a random fighter of another side for its attack damage (the
     * config's default for those without one), plus a bonus per grabbed weapon. No knockback.
     */
    private void swing(ServerLevel level, Fighter f) {
        FightCloudDart d = FightCloudDart.get();
        LivingEntity attacker = f.living(level);
        if (d == null || attacker == null) return;
        List<Fighter> foes = new ArrayList<>();
        for (Fighter o : fighters) {
            LivingEntity v = o.living(level);
            if (o != f && v != null && !Fighter.sameSide(attacker, v)) foes.add(o);
        }
        if (foes.isEmpty()) return;
        RandomSource r = FwipRandom.get(level);
        Fighter target = foes.get(r.nextInt(foes.size()));
        LivingEntity victim = target.living(level);
        if (victim == null) return;
        AttributeInstance attack = attacker.getAttribute(Attributes.ATTACK_DAMAGE);
        double damage = attack != null ? attacker.getAttributeValue(Attributes.ATTACK_DAMAGE) : d.defaultDamage.d();
        damage += d.weaponBonus.d() * f.weapons.size();
        // The cloud sets the pace: the bodies inside do not tick their hurt cooldown down.
        victim.damageCooldownTime = 0;
        boolean hit = victim.hurtServer(level, FightCloudDart.brawlSource(level, this, attacker), (float) damage);
        // Inside the cloud nobody is knocked about.
        if (fighters.contains(target)) victim.setDeltaMovement(Vec3.ZERO);
        if (!hit) return;
        Vec3 n = randomNormal(r);
        Vec3 at = centre().add(n.scale(radius() * 0.8));
        int word = r.nextInt(6), shape = r.nextInt(4);
        fx(FX_HIT, victim.getId(), at, n, word | shape << 4 | (f.slot & 0xFF) << 8 | (target.slot & 0xFF) << 16);
        sound(level, at, (r.nextBoolean() ? FightCloudSounds.PUNCH : FightCloudSounds.BONK).get(), 0.8F,
                0.8F + r.nextFloat() * 0.4F);
        if (r.nextDouble() < d.debrisChance.d()) {
            ParticleOptions bit = r.nextBoolean() ? FightCloudDart.TOOTH.get() : FightCloudDart.BONE.get();
            level.sendParticles(bit, at.x, at.y, at.z, 1, 0.1, 0.1, 0.1, 0.15);
        }
        if (victim.getHealth() <= 0.0F && fighters.contains(target)) {
            victim.setHealth(1.0F);
            markKnockedOut(victim, FightCloudDart.brawlSource(level, this, attacker));
        }
    }

    /**
     * A fighter brought to zero: it flies out limp (alive, with 1 health) and takes the knockout
     * where it lands. Its grabbed weapons drop.
     */
    public void markKnockedOut(LivingEntity e, DamageSource source) {
        if (!(level() instanceof ServerLevel level)) return;
        Fighter f = fighterOf(e);
        if (f == null || f.knockedOut != null) return;
        f.knockedOut = source;
        fighters.remove(f);
        FightCloudDart d = FightCloudDart.get();
        double fling = d != null ? d.flingSpeed.d() : 0.6;
        Vec3 dir = randomFlat(level);
        Vec3 c = centre();
        double out = radius() + e.getBbWidth() * 0.5 + 0.1;
        Vec3 at = new Vec3(c.x + dir.x * out, c.y - e.getBbHeight() * 0.5, c.z + dir.z * out);
        if (e instanceof Player p) {
            releasePlayer(p);
            p.teleportTo(at.x, at.y, at.z);
        } else {
            BODIES.remove(e);
            e.setPos(at.x, at.y, at.z);
            if (!level.addFreshEntity(e)) Fwip.LOGGER.warn("Fwip: a knocked-out fighter could not leave its cloud");
        }
        e.setDeltaMovement(dir.x * fling, fling * 0.5, dir.z * fling);
        e.needsSync = true;
        if (e instanceof Player) e.syncVelocity = true;
        dropWeapons(level, f, at);
        FightMemory.forget(e);
        LimpBody.start(e, source);
        fx(FX_KNOCKOUT, e.getId(), at, dir, f.slot);
        sound(level, at, FightCloudSounds.KNOCKOUT.get(), 1.0F, 1.0F);
        fightersChanged();
        if (phase() == BRAWLING) over(level);
    }

    /** Ends the brawl: the cloud bursts and everyone still inside pops out dazed, weapons dropping. */
    public void end(ServerLevel level) {
        if (isEnded()) return;
        boolean forming = phase() == FORMING;
        setPhase(BURSTING);
        FightCloudDart d = FightCloudDart.get();
        List<Fighter> was = new ArrayList<>(fighters);
        fighters.clear();
        RandomSource r = FwipRandom.get(level);
        double base = r.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < was.size(); i++) {
            Fighter f = was.get(i);
            LivingEntity e = f.living(level);
            if (forming) {
                if (f.body != null) BODIES.remove(f.body);
                if (f.player != null) PLAYERS.remove(f.player, this);
                if (e != null) MobControl.release(e, YANK);
                continue;
            }
            double a = base + i * Math.PI * 2.0 / was.size();
            popOut(level, d, f, e, new Vec3(Math.cos(a), 0.0, Math.sin(a)));
        }
        Vec3 c = centre();
        sound(level, c, FightCloudSounds.BURST.get(), 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 20, radius() * 0.5, radius() * 0.5, radius() * 0.5, 0.1);
        setDeltaMovement(Vec3.ZERO);
        fightersChanged();
    }

    private void popOut(ServerLevel level, @Nullable FightCloudDart d, Fighter f, @Nullable LivingEntity e, Vec3 dir) {
        Vec3 from = position();
        dropWeapons(level, f, centre());
        if (e == null) {
            if (f.player != null) PLAYERS.remove(f.player, this);
            return;
        }
        if (e instanceof Player p) {
            releasePlayer(p);
            p.teleportTo(from.x, from.y, from.z);
        } else {
            BODIES.remove(e);
            e.setPos(from.x, from.y, from.z);
            if (!level.addFreshEntity(e)) {
                Fwip.LOGGER.warn("Fwip: a fighter could not pop out of its cloud");
                return;
            }
        }
        double distance = d != null ? d.popDistance.d() : 2.0;
        double hop = d != null ? d.popHop.d() : 0.42;
        e.setDeltaMovement(FightCloudDart.throwVelocity(dir, distance, hop, 0.0));
        e.needsSync = true;
        if (e instanceof Player) e.syncVelocity = true;
        e.resetFallDistance();
        FightMemory.forget(e);
        PoppedOut.start(e, d != null ? d.dazedTicks.i() : 40);
        fx(FX_POP, e.getId(), from, dir, f.slot);
        sound(level, from, FightCloudSounds.POP.get(), 0.8F, 0.9F + level.getRandom().nextFloat() * 0.3F);
    }

    private void dropWeapons(ServerLevel level, Fighter f, Vec3 at) {
        for (ItemStack w : f.weapons) {
            ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, w);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
        f.weapons.clear();
    }

    // ---- the cloud's own motion ----

    /** Kicked: it hops and rolls off along {@code dir}, about the configured kick distance. */
    public void kick(ServerLevel level, Vec3 dir, @Nullable Entity by) {
        FightCloudDart d = FightCloudDart.get();
        if (d == null || phase() != BRAWLING) return;
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        flat = flat.lengthSqr() > 1.0e-9 ? flat.normalize() : randomFlat(level);
        double v = d.kickSpeed();
        setDeltaMovement(flat.x * v, d.kickHop.d(), flat.z * v);
        rolling = true;
        grounded = false;
        Vec3 at = centre().subtract(flat.scale(radius()));
        fx(FX_BOOF, by != null ? by.getId() : -1, at, flat, 0);
        sound(level, at, FightCloudSounds.BOOF.get(), 1.0F, 1.0F);
    }

    /** Rolls out a kick, or wanders; slides the sphere through the world. */
    private void move(ServerLevel level, FightCloudDart d) {
        Vec3 v = getDeltaMovement();
        double vx = v.x, vy = v.y - d.gravity.d(), vz = v.z;
        if (rolling) {
            double vh = Math.sqrt(vx * vx + vz * vz);
            if (grounded) {
                if (vh <= Math.max(d.wanderSpeed.d() * 1.25, 1.0e-4)) {
                    rolling = false;
                } else {
                    vx *= d.rollFriction.d();
                    vz *= d.rollFriction.d();
                }
            } else {
                vx *= d.airDrag.d();
                vz *= d.airDrag.d();
            }
        }
        if (!rolling) {
            RandomSource r = FwipRandom.get(level);
            if (--wanderTurn <= 0) {
                int min = Math.max(1, d.wanderTurnMin.i()), max = Math.max(min, d.wanderTurnMax.i());
                wanderTurn = min + r.nextInt(max - min + 1);
                wanderYaw = r.nextDouble() * Math.PI * 2.0;
            }
            if (grounded) {
                double speed = wanderSpeed(d);
                vx = Math.cos(wanderYaw) * speed;
                vz = Math.sin(wanderYaw) * speed;
            } else {
                vx *= d.airDrag.d();
                vz *= d.airDrag.d();
            }
        }
        double r = radius();
        CloudPhysics.Step step = CloudPhysics.move(level, centre(), new Vec3(vx, vy, vz), r, d.wallBounce.d());
        setPos(step.centre().x, step.centre().y - r, step.centre().z);
        setDeltaMovement(step.velocity());
        grounded = step.onGround();
        Vec3 wall = step.wall();
        if (wall != null && !rolling) {
            // Turn away from the wall, a little off square.
            wanderYaw = Math.atan2(wall.z, wall.x) + (FwipRandom.get(level).nextDouble() - 0.5) * Math.PI * 0.5;
        }
    }

    // ---- what the cloud touches ----

    /** Whether the box reaches into the sphere. */
    private boolean touches(AABB box) {
        Vec3 c = centre();
        double qx = Mth.clamp(c.x, box.minX, box.maxX);
        double qy = Mth.clamp(c.y, box.minY, box.maxY);
        double qz = Mth.clamp(c.z, box.minZ, box.maxZ);
        double dx = c.x - qx, dy = c.y - qy, dz = c.z - qz;
        double r = radius();
        return dx * dx + dy * dy + dz * dz < r * r;
    }

    /** Survival and adventure players who touch the cloud are pulled in. */
    private void pullPlayers(ServerLevel level) {
        FightCloudDart d = FightCloudDart.get();
        for (Player p : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(0.5), this::pullable)) {
            if (fighters.size() >= FightCloudRosterPayload.MAX_FIGHTERS) return;
            takePlayer(level, p, nextSlot++);
            fightersChanged();
            if (d != null) setRadius((float) d.radiusFor(fighters.size()));
        }
    }

    private boolean pullable(Player p) {
        if (!p.isAlive() || PLAYERS.containsKey(p.getUUID())) return false;
        if (!(p instanceof ServerPlayer sp)) return false;
        GameType mode = sp.gameMode.getGameModeForPlayer();
        if (mode != GameType.SURVIVAL && mode != GameType.ADVENTURE) return false;
        FightCloudDart d = FightCloudDart.get();
        if (PoppedOut.isPopping(p) || LimpBody.isLimp(p) || d != null && d.isDazed(p)) return false;
        return touches(p.getBoundingBox());
    }

    /** Anything alive that is not a fighter bounces off the wall. */
    private void bounce(ServerLevel level, FightCloudDart d) {
        double speed = d.bounceSpeed.d();
        Vec3 c = centre();
        for (Entity e : level.getEntities(this, getBoundingBox().inflate(0.5),
                e -> e instanceof LivingEntity l && l.isAlive() && !l.isSpectator() && of(l) == null
                        && !(l instanceof ArmorStand) && touches(l.getBoundingBox()))) {
            Vec3 out = new Vec3(e.getX() - c.x, 0.0, e.getZ() - c.z);
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : randomFlat(level);
            Vec3 v = e.getDeltaMovement();
            e.setDeltaMovement(out.x * speed, Math.max(v.y, speed * 0.4), out.z * speed);
            e.needsSync = true;
            if (e instanceof Player) e.syncVelocity = true;
        }
    }

    /** Weapons that roll in are grabbed; food that rolls in is eaten, one bite per eat interval. */
    private void items(ServerLevel level, FightCloudDart d) {
        List<ItemEntity> in = level.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.5),
                i -> i.isAlive() && !i.getItem().isEmpty() && touches(i.getBoundingBox()));
        for (ItemEntity item : in) {
            ItemStack stack = item.getItem();
            if (d.grabsWeapons.on() && FightCloudDart.isWeapon(stack)) {
                grab(level, item);
            } else if (d.eatsFood.on() && brawlAge >= nextEat && stack.has(DataComponents.FOOD)) {
                eat(level, d, item);
                nextEat = brawlAge + Math.max(1, d.eatInterval.i());
            }
        }
    }

    private void grab(ServerLevel level, ItemEntity item) {
        if (fighters.isEmpty()) return;
        // Unarmed fighters reach first.
        List<Fighter> hands = new ArrayList<>();
        for (Fighter f : fighters) if (f.weapons.isEmpty()) hands.add(f);
        if (hands.isEmpty()) hands.addAll(fighters);
        Fighter f = hands.get(FwipRandom.get(level).nextInt(hands.size()));
        ItemStack stack = item.getItem();
        f.weapons.add(stack.split(1));
        if (stack.isEmpty()) item.discard();
        else item.setItem(stack);
        fx(FX_GRAB, -1, item.position(), Vec3.ZERO, f.slot);
        sound(level, item.position(), FightCloudSounds.GRAB.get(), 1.0F, 1.0F);
        sendRoster();
    }

    private void eat(ServerLevel level, FightCloudDart d, ItemEntity item) {
        // The most hurt fighter gets the bite.
        Fighter fed = null;
        float worst = Float.MAX_VALUE;
        for (Fighter f : fighters) {
            LivingEntity e = f.living(level);
            if (e == null) continue;
            float ratio = e.getHealth() / Math.max(1.0F, e.getMaxHealth());
            if (ratio < worst) {
                worst = ratio;
                fed = f;
            }
        }
        if (fed == null) return;
        LivingEntity e = fed.living(level);
        ItemStack stack = item.getItem();
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (e == null || food == null) return;
        e.heal((float) (food.nutrition() * d.healPerNutrition.d()));
        stack.shrink(1);
        if (stack.isEmpty()) item.discard();
        else item.setItem(stack);
        fx(FX_MUNCH, e.getId(), item.position(), Vec3.ZERO, fed.slot);
        sound(level, item.position(), FightCloudSounds.MUNCH.get(), 1.0F, 1.0F);
    }

    private void yelp(ServerLevel level, FightCloudDart d) {
        if (brawlAge < nextYelp) return;
        RandomSource r = FwipRandom.get(level);
        int min = Math.max(1, d.yelpMin.i()), max = Math.max(min, d.yelpMax.i());
        nextYelp = brawlAge + min + r.nextInt(max - min + 1);
        int which = r.nextInt(3);
        SoundEvent s = (which == 0 ? FightCloudSounds.YELP : which == 1 ? FightCloudSounds.YOWL : FightCloudSounds.OOF).get();
        sound(level, centre(), s, 0.8F, 0.8F + r.nextFloat() * 0.4F);
    }

    /**
     * A thrown potion that strikes the cloud soaks in: every fighter gets its effects in full, and
     * nothing splashes or lingers. False when the cloud does not absorb it.
     */
    public boolean absorbPotion(ServerLevel level, AbstractThrownPotion potion) {
        FightCloudDart d = FightCloudDart.get();
        if (d == null || !d.absorbsPotions.on() || phase() != BRAWLING) return false;
        PotionContents contents = potion.getItem().get(DataComponents.POTION_CONTENTS);
        if (contents == null) contents = PotionContents.EMPTY;
        Entity thrower = potion.getOwner();
        // Lets the effects land on the players inside without kicking the cloud.
        FightCloudDart.absorbing = true;
        try {
            for (LivingEntity e : fighterEntities()) {
                for (MobEffectInstance inst : contents.getAllEffects()) {
                    e.addEffect(new MobEffectInstance(inst), thrower);
                }
            }
        } finally {
            FightCloudDart.absorbing = false;
        }
        fx(FX_POTION, potion.getId(), potion.position(), Vec3.ZERO, potion instanceof ThrownLingeringPotion ? 1 : 0);
        sound(level, potion.position(), FightCloudSounds.MUNCH.get(), 0.8F, 0.7F);
        potion.discard();
        return true;
    }

    /** Entity hits kick the cloud: a projectile along its flight, anything else from where it stands. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        if (from == null || phase() != BRAWLING) return false;
        Vec3 dir = from instanceof Projectile ? from.getDeltaMovement() : centre().subtract(from.position());
        kick(level, dir, source.getEntity());
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    // ---- the wire ----

    /** Who is fighting inside, for the client's looks. */
    public FightCloudRosterPayload roster() {
        List<FightCloudRosterPayload.Entry> out = new ArrayList<>();
        ServerLevel level = level() instanceof ServerLevel sl ? sl : null;
        for (Fighter f : fighters) {
            if (out.size() >= FightCloudRosterPayload.MAX_FIGHTERS) break;
            LivingEntity e = level != null ? f.living(level) : null;
            int liveId = -1;
            Optional<net.minecraft.world.item.component.TypedEntityData<EntityType<?>>> data = Optional.empty();
            // Players, and mobs still gliding in, are drawn from the live entity.
            if (f.isPlayer() || phase() == FORMING) liveId = e != null ? e.getId() : -1;
            else data = Optional.ofNullable(f.visual);
            ItemStack weapon = !f.weapons.isEmpty() ? f.weapons.get(f.weapons.size() - 1)
                    : e != null && FightCloudDart.isWeapon(e.getMainHandItem()) ? e.getMainHandItem() : ItemStack.EMPTY;
            Vec3 s = starts.getOrDefault(f.slot, position());
            out.add(new FightCloudRosterPayload.Entry(f.slot, liveId, data, weapon.copy(),
                    (float) s.x, (float) s.y, (float) s.z));
        }
        return new FightCloudRosterPayload(getId(), out);
    }

    private void fightersChanged() {
        entityData.set(DATA_FIGHTERS, fighters.size());
        sendRoster();
    }

    private void sendRoster() {
        if (level() instanceof ServerLevel && !isRemoved()) FwipNetwork.INSTANCE.sendToTracking(this, roster());
    }

    private void fx(Identifier id, int other, Vec3 pos, Vec3 vec, int data) {
        FwipNetwork.INSTANCE.sendToTracking(this, new DartFxPayload(id, getId(), other, pos, vec, data));
    }

    private void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        if (FightCloudDart.sounds()) level.playSound(null, at.x, at.y, at.z, sound, SoundSource.NEUTRAL, volume, pitch);
    }

    private static Vec3 randomFlat(Level level) {
        double a = FwipRandom.get(level).nextDouble() * Math.PI * 2.0;
        return new Vec3(Math.cos(a), 0.0, Math.sin(a));
    }

    private static Vec3 randomNormal(RandomSource r) {
        double yaw = r.nextDouble() * Math.PI * 2.0;
        double y = -0.4 + r.nextDouble() * 1.3;
        double h = Math.sqrt(1.0 - y * y);
        return new Vec3(Math.cos(yaw) * h, y, Math.sin(yaw) * h);
    }

    // ---- lifetime and saving ----

    @Override
    public int lifetime() {
        FightCloudDart d = FightCloudDart.get();
        int burst = d != null ? d.burstTicks.i() : 8;
        int age = (int) phaseAge(0.0F);
        return switch (phase()) {
            case FORMING -> Math.max(0, (d != null ? d.formationTicks.i() : 10) - age) + duration + burst;
            case BRAWLING -> Math.max(0, duration - brawlAge) + burst;
            default -> Math.max(0, burst - age);
        };
    }

    /** Removed for good while brawling (killed, discarded): everyone pops out first. */
    @Override
    public void remove(RemovalReason reason) {
        if (level() instanceof ServerLevel level) {
            if (reason.shouldDestroy() && !isEnded()) end(level);
            for (Fighter f : new ArrayList<>(fighters)) {
                if (f.body != null) BODIES.remove(f.body);
                if (f.player != null) {
                    Player p = level.getPlayerByUUID(f.player);
                    if (p != null) releasePlayer(p);
                    else PLAYERS.remove(f.player, this);
                }
            }
        }
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putInt("phase", phase());
        out.putInt("phase_age", (int) phaseAge(0.0F));
        out.putInt("seed", seed());
        out.putFloat("radius", radius());
        out.putInt("duration", duration);
        out.putInt("brawl_age", brawlAge);
        var list = out.childrenList("fighters");
        // Only mobs are kept: players are not held across a reload.
        for (Fighter f : fighters) {
            if (f.body == null || phase() != BRAWLING) continue;
            CompoundTag tag = Fighter.saveWithId(f.body);
            if (tag == null) continue;
            ValueOutput c = list.addChild();
            c.putInt("slot", f.slot);
            c.putInt("next_strike", f.phase);
            c.store("body", CompoundTag.CODEC, tag);
            c.store("weapons", ItemStack.CODEC.listOf(), List.copyOf(f.weapons));
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        int phase = in.getIntOr("phase", BRAWLING);
        entityData.set(DATA_PHASE, phase);
        entityData.set(DATA_PHASE_START, (int) (level().getGameTime() - in.getIntOr("phase_age", 0)));
        entityData.set(DATA_SEED, in.getIntOr("seed", 0));
        setRadius(in.getFloatOr("radius", 1.5F));
        duration = in.getIntOr("duration", duration);
        brawlAge = in.getIntOr("brawl_age", 0);
        if (!(level() instanceof ServerLevel level)) return;
        for (Fighter old : fighters) if (old.body != null) BODIES.remove(old.body);
        fighters.clear();
        for (ValueInput c : in.childrenListOrEmpty("fighters")) {
            CompoundTag tag = c.read("body", CompoundTag.CODEC).orElse(null);
            LivingEntity body = tag != null ? Fighter.detachedFrom(level, tag) : null;
            if (body == null) continue;
            Fighter f = new Fighter(c.getIntOr("slot", nextSlot), body, null);
            f.phase = c.getIntOr("next_strike", brawlAge + 1);
            f.weapons.addAll(c.read("weapons", ItemStack.CODEC.listOf()).orElse(List.of()));
            f.visual = FightCloudRosterPayload.visual(body.getType(), tag);
            fighters.add(f);
            nextSlot = Math.max(nextSlot, f.slot + 1);
            BODIES.put(body, this);
        }
        entityData.set(DATA_FIGHTERS, fighters.size());
    }
}
