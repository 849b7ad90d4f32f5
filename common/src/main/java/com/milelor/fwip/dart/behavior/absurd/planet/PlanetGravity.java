package com.milelor.fwip.dart.behavior.absurd.planet;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.DartDataManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Capture of players by a {@link PersonalPlanet}: a player inside the pull is
 * shrunk toward the planet's cell size, their up direction is blended from
 * world-up toward the planet's surface normal, and fall damage is billed from
 * inward speed while riding. Leaving the release radius, or the planet ending,
 * releases them and eases everything back.
 * <pre>
 *   up(b) = normalize((1 - e(b))*worldUp + e(b)*radial)
 * </pre>
 * where {@code e} is {@link PlanetWalker#ease} and {@code radial} the
 * centre-to-player direction. At blend 0 this is world-up.
 */
public final class PlanetGravity {
    public static final String VISUAL = "fwip:planet_g";

    private PlanetGravity() {}

    public static final Identifier SHRINK = Fwip.id("planet_shrink");
    public static final Identifier CORE_SHRINK = Fwip.id("planet_core");
    /** Reach compensation while shrunk (block + entity interaction range), removed at full size. */
    public static final Identifier REACH = Fwip.id("planet_reach");

    public static final int CAPTURING = 1;
    public static final int RIDING = 2;
    public static final int RELEASING = 3;

    /** Per-player capture state. */
    static final class State {
        @Nullable PersonalPlanet planet;
        int phase;
        long phaseStart;
        double shrink = 1.0;
        /** Target shrink while held: the planet's cell size, clamped to at most 1. */
        double cell = 1.0;
        /** Ticks of blend, ramping up to the ease length while held and back down otherwise. */
        int blendTicks;
        double lastR = Double.NaN;
        double inward;
        double maxInward;
        boolean wasOnGround = true;
        long noFallUntil;
        boolean visual;
        /** The planet this player was released from, which may not capture them again while they stay in its pull. */
        int releasedFrom = -1;
    }

    /**
     * Keyed by instance identity, so only the same Player object finds its state.
     */
    private static final Map<Player, State> SERVER = new IdentityHashMap<>();

    /** Client-side up provider for players, consulted only while {@link #clientAnyTilted} is set. */
    public static @Nullable Function<Entity, @Nullable Vec3> clientUp;
    /** Whether any player may currently have a tilted up direction. */
    public static volatile boolean anyTilted;
    /** Client-side tilt flag, gating {@link #clientUp}. */
    public static volatile boolean clientAnyTilted;
    /** Set once a scale modifier below full size has been written. */
    public static volatile boolean anyShrunk;
    public static volatile boolean anyShrunkClient;

    /**
     * The up direction at {@code e}, or null for world-up. Client players use
     * {@link #clientUp}; server players use the server state.
     */
    public static @Nullable Vec3 upOf(Entity e) {
        if (e instanceof Player p) {
            if (e.level().isClientSide()) {
                Function<Entity, Vec3> f = clientUp;
                // The field is read once into a local, so the null check and the call see the same
                // function.
                return f != null && clientAnyTilted ? f.apply(e) : null;
            }
            State s = SERVER.get(p);
            if (s == null || s.planet == null || s.blendTicks <= 0) {
                return null;
            }
            return up(p, s.planet, blend(s));
        }
        return null;
    }

    /**
     * Planet-up at {@code e} for blend {@code blend}: the direction from the
     * planet centre, eased from world-up.
     */
    public static Vec3 up(Entity e, PersonalPlanet planet, double blend) {
        double b = PlanetWalker.ease(blend);
        double dx = e.getX() - planet.centerX();
        double dy = e.getY() - planet.centerY();
        double dz = e.getZ() - planet.centerZ();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // At the centre the radial direction is undefined, so world-up is used.
        if (len < 1.0e-9) {
            return new Vec3(0.0, 1.0, 0.0);
        }
        // Every component is the radial direction scaled by b, plus (1 - b) world-up on y. At b =
        // 0 this is exactly (0,1,0).
        double ux = dx / len * b;
        double uy = (1.0 - b) + dy / len * b;
        double uz = dz / len * b;
        double l = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // The blend sums to zero when the radial direction points straight down and b = 0.5,
        // giving (0,0,0). An arbitrary horizontal up is returned instead of dividing by zero.
        return l < 1.0e-9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(ux / l, uy / l, uz / l);
    }

    private static double blend(State s) {
        PersonalPlanetDart d = PersonalPlanetDart.get();
        // Falls back to 10 ticks without a dart, and never divides by less than 1.
        int ease = d == null ? 10 : Math.max(1, d.easeTicks.i());
        return Math.min(1.0, (double) s.blendTicks / ease);
    }

    /** The eye, held {@code getEyeHeight()} along {@code up} from the feet. */
    public static Vec3 eye(Entity e, Vec3 up, double fx, double fy, double fz) {
        double h = e.getEyeHeight();
        return new Vec3(fx + up.x * h, fy + up.y * h, fz + up.z * h);
    }

    /** A box enclosing the body laid along {@code up} — flat world's exact box for world-up. */
    public static AABB box(Entity e, Vec3 up, Vec3 feet) {
        double r = e.getBbWidth() * 0.5;
        double h = e.getBbHeight();
        double ax = feet.x + up.x * r;
        double ay = feet.y + up.y * r;
        double az = feet.z + up.z * r;
        // The body is a segment from feet + up*r to feet + up*(h - r), and the box is its bounds
        // grown by r. For world-up this spans y from feet.y to feet.y + h and x, z over ±r: the
        // usual box.
        double bx = feet.x + up.x * (h - r);
        double by = feet.y + up.y * (h - r);
        double bz = feet.z + up.z * (h - r);
        return new AABB(
                Math.min(ax, bx) - r, Math.min(ay, by) - r, Math.min(az, bz) - r,
                Math.max(ax, bx) + r, Math.max(ay, by) + r, Math.max(az, bz) + r);
    }

    /** The planet holding this player, or null when free or releasing. */
    public static @Nullable PersonalPlanet planetOf(Player p) {
        State s = SERVER.get(p);
        // A releasing player reads as free here even though the state still holds a planet.
        return s == null || s.phase == 0 || s.phase == RELEASING ? null : s.planet;
    }

    /** The capture phase, or 0 when untracked. */
    public static int phaseOf(Player p) {
        State s = SERVER.get(p);
        return s == null ? 0 : s.phase;
    }

    /** The applied planet shrink of an entity. */
    public static double shrinkOf(Entity e) {
        return e instanceof LivingEntity l ? multiplier(l, SHRINK) : 1.0;
    }

    /** The scale multiplier of one modifier id; absent reads as full size. */
    public static double multiplier(LivingEntity e, Identifier id) {
        AttributeInstance a = e.getAttribute(Attributes.SCALE);
        AttributeModifier m = a == null ? null : a.getModifier(id);
        // ADD_MULTIPLIED_TOTAL stores mult - 1, so the multiplier is 1 + amount. It is floored
        // above zero because callers divide by it.
        return m == null ? 1.0 : Math.max(1.0e-6, 1.0 + m.amount());
    }

    /** Whether the core shrink modifier is on this entity's scale. */
    public static boolean hasCoreShrink(LivingEntity e) {
        AttributeInstance a = e.getAttribute(Attributes.SCALE);
        return a != null && a.getModifier(CORE_SHRINK) != null;
    }

    /**
     * May the planet move this player? Never one flying, gliding, asleep,
     * riding, spectating or dead.
     */
    public static boolean eligible(Player p) {
        if (p.isSpectator() || p.getAbilities().flying || p.isPassenger() || p.isSleeping()
                || p.isFallFlying() || !p.isAlive()) {
            return false;
        }
        if (p instanceof ServerPlayer sp) {
            GameType g = sp.gameMode.getGameModeForPlayer();
            return g == GameType.SURVIVAL || g == GameType.ADVENTURE || g == GameType.CREATIVE;
        }
        return true;
    }

    /** Is this body within {@code gravityRadius} of the planet centre? */
    public static boolean inPull(PersonalPlanet planet, Vec3 body, double gravityRadius) {
        return body.distanceToSqr(planet.center()) <= gravityRadius * gravityRadius;
    }

    /** Past this distance from the centre a riding player is released. */
    public static double releaseRadius(PersonalPlanet planet, double gravityRadius) {
        PersonalPlanetDart d = PersonalPlanetDart.get();
        int sky = d == null ? 24 : d.skyHeight.i();
        // Floors the sky height at 3 cells. Radius 8, sky 24 and cell 0.5 give 8 + 24*0.5 = 20.
        return planet.radius() + Math.max(3, sky) * planet.cellSize();
    }

    // ---- server tick ----

    static void tickLevel(ServerLevel level, PersonalPlanetDart dart) {
        List<PersonalPlanet> planets = dart.planets(level);
        // With no planets and nobody tracked, there is nothing to release or capture.
        if (planets.isEmpty() && SERVER.isEmpty()) {
            return;
        }
        double zone = dart.gravityRadius.d();
        int ease = Math.max(1, dart.easeTicks.i());
        int shrinkTicks = Math.max(1, dart.shrinkTicks.i());
        long now = level.getGameTime();
        for (ServerPlayer p : level.players()) {
            State s = SERVER.get(p);
            // An untracked player with no planets present has nothing to do.
            if (s == null && planets.isEmpty()) {
                continue;
            }
            boolean eligible = eligible(p) && dart.pullsPlayers.on();

            // Body centre.
            Vec3 body = p.position().add(0.0, p.getBbHeight() * 0.5, 0.0);

            // The block on recapture lasts only while the source planet exists and the body is in
            // its pull. A missing id or any other entity type clears it.
            if (s != null && s.releasedFrom >= 0 && (s.phase == 0 || s.phase == RELEASING)) {
                PersonalPlanet from = level.getEntity(s.releasedFrom) instanceof PersonalPlanet pl ? pl : null;
                if (from == null || from.isRemoved() || !inPull(from, body, zone)) {
                    s.releasedFrom = -1;
                }
            }
            if (s != null && s.phase != 0 && s.phase != RELEASING) {
                PersonalPlanet planet = s.planet;
                // Any planet phase other than PLANET counts as ended, the same as removed.
                boolean ended = planet == null || planet.isRemoved() || planet.isEnded()
                        || planet.phase() != PersonalPlanet.PLANET;
                boolean out;
                if (ended) {
                    out = true;
                } else if (s.phase == CAPTURING) {
                    // While capturing, leaving the pull (plus a one block margin) releases.
                    out = !inPull(planet, body, zone + 1.0);
                } else {
                    // A riding player is tested by feet position against the larger release
                    // radius. Capture and the capturing release test use the body centre.
                    out = p.position().distanceTo(planet.center()) > releaseRadius(planet, zone);
                }
                if (!eligible || out) {
                    s.phase = RELEASING;
                    s.phaseStart = now;
                    if (planet != null) {
                        s.releasedFrom = planet.getId();
                    }
                    // Fall grace is granted only when the planet ended or the player became
                    // ineligible. Walking out of range gets none.
                    if (ended || !eligible) {
                        s.noFallUntil = Math.max(s.noFallUntil, now + dart.noFallTicks.i());
                    }
                    level.playSound(null, p.getX(), p.getY(), p.getZ(),
                            PlanetSounds.GROW.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
                } else if (s.phase == CAPTURING && now - s.phaseStart >= shrinkTicks) {
                    s.phase = RIDING;
                    s.phaseStart = now;
                    // Restart inward speed tracking from the switch to riding.
                    s.lastR = Double.NaN;
                    s.wasOnGround = true;
                }
            } else {
                PersonalPlanet best = null;
                double bestD = Double.MAX_VALUE;
                if (eligible) {
                    for (PersonalPlanet planet : planets) {
                        if (planet.phase() != PersonalPlanet.PLANET || !planet.hasShape()) {
                            continue;
                        }
                        // Never recapture by the planet the player is being released from.
                        if (s != null && s.releasedFrom == planet.getId()) {
                            continue;
                        }
                        double d = body.distanceTo(planet.center());
                        // Among planets in range, the nearest one captures the player.
                        if (d <= zone && d < bestD) {
                            bestD = d;
                            best = planet;
                        }
                    }
                }
                if (best != null) {
                    if (s == null) {
                        s = new State();
                        SERVER.put(p, s);
                    }
                    s.planet = best;
                    // Cell is kept in [1e-4, 1], so a planet with large cells never grows the
                    // player, and the step's log never sees 0.
                    s.cell = Math.max(1.0e-4, Math.min(1.0, best.cellSize()));
                    s.phase = CAPTURING;
                    s.phaseStart = now;
                    s.lastR = Double.NaN;
                    s.maxInward = 0.0;
                    // No fall damage through the shrink, plus one second.
                    s.noFallUntil = Math.max(s.noFallUntil, now + shrinkTicks + 20L);
                    level.playSound(null, p.getX(), p.getY(), p.getZ(),
                            PlanetSounds.SHRINK.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
                    Vec3 c = p.getBoundingBox().getCenter();
                    level.sendParticles(PersonalPlanetDart.STAR.get(), c.x, c.y, c.z,
                            10, p.getBbWidth() * 0.6, p.getBbHeight() * 0.4, p.getBbWidth() * 0.6, 0.02);
                }
            }
            if (s == null) {
                continue;
            }

            // The shrink ramps toward its target by a constant per-tick ratio,
            // chosen so going from 1 to cell takes shrinkTicks ticks.
            boolean held = s.phase == CAPTURING || s.phase == RIDING;
            double target = held ? s.cell : 1.0;
            // The step is cell^(1/shrinkTicks), so shrinking from 1 to cell takes shrinkTicks
            // ticks. With cell 0.25 and 20 ticks, the step is about 0.933, and 0.933^20 ≈ 0.25.
            // Growing back divides by the same step, so it takes as long. The 0.999 cap keeps the
            // step below 1 when cell is 1; a step of 1 would make the divide in the grow branch a
            // no-op.
            double step = Math.exp(Math.log(Math.min(0.999, s.cell)) / shrinkTicks);
            if (s.shrink > target) {
                s.shrink = Math.max(target, s.shrink * step);
            } else if (s.shrink < target) {
                s.shrink = Math.min(target, s.shrink / step);
            }
            // Snapping to exactly 1 lets setModifier remove the modifiers, because it removes only
            // at mult >= 1.
            if (Math.abs(s.shrink - 1.0) < 1.0e-4) {
                s.shrink = 1.0;
            }
            setShrink(p, s.shrink);
            s.blendTicks = held ? Math.min(ease, s.blendTicks + 1)
                    : Math.max(0, s.blendTicks - 1);
            if (s.blendTicks > 0 && s.planet != null) {
                if (!s.visual) {
                    DartDataManager.setVisual(p, VISUAL, s.planet.getId() + 1);
                    s.visual = true;
                }
            } else if (s.visual) {
                DartDataManager.clearVisual(p, VISUAL);
                s.visual = false;
            }

            if (held && s.planet != null) {
                trackFall(level, p, s, s.planet);
            } else if (s.phase == RELEASING && s.shrink >= 1.0 && s.blendTicks <= 0
                    && (s.planet == null || s.planet.isRemoved() || s.planet.phase() == PersonalPlanet.PLANET)) {
                // Free again only once full size, fully unblended, and the planet is gone or is
                // not setting down.
                s.phase = 0;
                s.planet = null;
            }
            // Drop the state once free, not blocked from recapture, and past the fall grace or grounded.
            if (s.phase == 0 && s.releasedFrom < 0 && (s.noFallUntil <= now || p.onGround())) {
                SERVER.remove(p);
            }
        }
        // The flag stays set while any player is tracked, including one at blend 0.
        anyTilted = !SERVER.isEmpty() || clientAnyTilted;
    }

    /**
     * Apply the planet shrink, scaling block and entity interaction range
     * along with the body.
     */
    static void setShrink(LivingEntity p, double mult) {
        setScale(p, SHRINK, mult);
        setModifier(p, Attributes.BLOCK_INTERACTION_RANGE, REACH, mult);
        setModifier(p, Attributes.ENTITY_INTERACTION_RANGE, REACH, mult);
    }

    /**
     * Write one source's scale multiplier onto {@code e}, or clear it at full
     * size. Each source uses its own modifier id.
     */
    public static void setScale(LivingEntity e, Identifier id, double mult) {
        setModifier(e, Attributes.SCALE, id, mult);
        // Set here and never cleared in this class.
        if (mult < 1.0) anyShrunk = true;
    }

    /** One modifier per id on one attribute; removed at full size, skipped when unchanged. */
    private static void setModifier(LivingEntity e, Holder<Attribute> attribute, Identifier id, double mult) {
        AttributeInstance a = e.getAttribute(attribute);
        if (a == null) {
            return;
        }
        AttributeModifier cur = a.getModifier(id);
        if (mult >= 1.0) {
            if (cur != null) {
                a.removeModifier(id);
            }
            return;
        }
        // An unchanged amount is not written again, so holding a constant shrink does no attribute
        // work each tick.
        if (cur != null && Math.abs(cur.amount() - (mult - 1.0)) < 1.0e-9) {
            return;
        }
        // The amount is mult - 1. For example, mult 0.25 is stored as -0.75, which multiplies the
        // total by 0.25.
        a.addOrUpdateTransientModifier(new AttributeModifier(id, mult - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void trackFall(ServerLevel level, ServerPlayer p, State s, PersonalPlanet planet) {
        // Fall damage is billed here from inward speed, so vanilla's accumulator is cleared.
        p.resetFallDistance();
        double r = p.position().distanceTo(planet.center());
        if (!Double.isNaN(s.lastR)) {
            s.inward = s.lastR - r; // positive = falling toward the surface
        }
        s.lastR = r;

        boolean ground = p.onGround();
        if (!ground) {
            s.maxInward = Math.max(s.maxInward, s.inward);
        } else if (!s.wasOnGround) {
            // Landing: peak inward speed, converted to unscaled blocks per tick.
            double v = Math.max(s.maxInward, s.inward) / Math.max(1.0e-4, s.shrink);
            s.maxInward = 0.0;
            // Only a riding player past the fall grace, landing with positive inward speed, is
            // billed. Capture-phase landings just reset the peak.
            if (s.phase == RIDING && s.noFallUntil <= level.getGameTime() && v > 0.0) {
                double dist = equivalentFallDistance(v, 0.08, 0.98);
                // filterFall cancels fall damage while RIDING. This flag lets this one hit
                // through, and the finally block clears the flag even if the call throws.
                applyingFall = true;
                try {
                    p.causeFallDamage(dist, 1.0F, p.damageSources().fall());
                } finally {
                    applyingFall = false;
                }
            }
        }
        if (ground) {
            s.maxInward = 0.0;
        }
        s.wasOnGround = ground;
    }

    /**
     * The fall distance needed to reach {@code speed}, simulated per tick with
     * the given gravity and drag (at most 400 ticks).
     */
    public static double equivalentFallDistance(double speed, double gravity, double drag) {
        // Each tick adds gravity, applies drag, then adds v to the distance. It stops once v
        // reaches speed, so the result may overshoot by up to one tick. Speed 0.2 with 0.08 and
        // 0.98 gives 0.0784, then 0.1552, then 0.2305, for d ≈ 0.464. Speeds above
        // gravity*drag/(1-drag) (3.92 here) are never reached, so the 400-tick cap ends the loop.
        double v = 0.0;
        double d = 0.0;
        for (int i = 0; i < 400 && v < speed; i++) {
            v = (v + gravity) * drag;
            d += v;
        }
        return d;
    }

    /** Set while this class itself applies fall damage, so the filter lets it through. */
    private static boolean applyingFall;

    /**
     * Returns -1 to cancel suffocation while tracked and falls while captured,
     * blended or in grace; otherwise the amount unchanged.
     */
    static float filterFall(LivingEntity target, DamageSource source, float amount) {
        if (applyingFall || !(target instanceof Player p)) {
            return amount;
        }
        State s = SERVER.get(p);
        if (s == null) {
            return amount;
        }
        // Suffocation is cancelled in every tracked non-zero phase, before the fall check.
        if (source.is(DamageTypes.IN_WALL) && (s.phase == CAPTURING || s.phase == RIDING || s.phase == RELEASING)) {
            return -1.0F;
        }
        if (!source.is(DamageTypeTags.IS_FALL)) {
            return amount;
        }
        // Falls are cancelled while still blended, held, or within the grace tick.
        if (s.blendTicks > 0 || s.phase == CAPTURING || s.phase == RIDING || s.noFallUntil > target.level().getGameTime()) {
            return -1.0F;
        }
        return amount;
    }

    /**
     * The planet set down: players tracked on it get a fall grace of
     * {@code ticks}, and untracked players standing in its crater are tracked
     * as releasing with the same grace.
     */
    static void setDown(ServerLevel level, PersonalPlanet planet, int ticks) {
        long now = level.getGameTime();
        for (java.util.Map.Entry<Player, State> en : SERVER.entrySet()) {
            if (en.getValue().planet == planet) {
                en.getValue().noFallUntil = now + ticks;
            }
        }
        // Bounds of the blocks' original positions, slightly inflated.
        AABB crater = null;
        for (PlanetBlock b : planet.blocks) {
            if (b.origin == null) {
                continue;
            }
            AABB one = new AABB(b.origin);
            crater = crater == null ? one : crater.minmax(one);
        }
        if (crater == null) {
            return;
        }
        // The crater box is grown by 1 block horizontally and 2 vertically around the blocks'
        // origins.
        crater = crater.inflate(1.0, 2.0, 1.0);
        for (ServerPlayer p : level.players()) {
            if (!SERVER.containsKey(p) && crater.contains(p.position())) {
                State s = new State();
                s.planet = planet;
                s.phase = RELEASING;
                s.phaseStart = now;
                s.cell = Math.max(1.0e-4, planet.cellSize());
                s.noFallUntil = now + ticks;
                // A player found in the crater cannot be recaptured by this planet until leaving
                // its pull.
                s.releasedFrom = planet.getId();
                SERVER.put(p, s);
            }
        }
    }

    /** Tracked players that are not idle get no physics and no flying kick. */
    static void serverTickEnd(MinecraftServer server) {
        if (SERVER.isEmpty()) {
            return;
        }
        for (Map.Entry<Player, State> en : new ArrayList<>(SERVER.entrySet())) {
            if (en.getKey() instanceof ServerPlayer p && !p.isRemoved()) {
                State s = en.getValue();
                // Idle means free and fully unblended. Everyone else gets noPhysics and a reset
                // flying counter at every tick end.
                if (s.phase == 0 && s.blendTicks <= 0) {
                    continue;
                }
                p.noPhysics = true;
                p.connection.resetFlyingTicks();
            }
        }
    }

    static void forget(Player p) {
        SERVER.remove(p);
        // A full-size write removes the shrink and reach modifiers.
        setShrink(p, 1.0);
        anyTilted = !SERVER.isEmpty() || clientAnyTilted;
    }

    /**
     * Arrival on {@code level}: keep the state only if its planet is alive in
     * that level, otherwise drop it and restore full size.
     */
    public static void joined(Player p, Level level) {
        State s = SERVER.get(p);
        // The state survives only if its planet is in the arrival level and not removed.
        if (s != null && s.planet != null && s.planet.level() == level && !s.planet.isRemoved()) {
            return;
        }
        forget(p);
    }

    static void clear() {
        // Restores full size for every tracked player before the map is emptied.
        for (Player p : SERVER.keySet()) {
            setShrink(p, 1.0);
        }
        SERVER.clear();
        anyTilted = clientAnyTilted;
    }

    /** Server-side blend of a player, 0 when untracked. */
    public static double serverBlend(Player p) {
        State s = SERVER.get(p);
        return s == null ? 0.0 : blend(s);
    }

    /** Server-side shrink of a player, 1 when untracked. */
    public static double serverShrink(Player p) {
        State s = SERVER.get(p);
        return s == null ? 1.0 : s.shrink;
    }
}
