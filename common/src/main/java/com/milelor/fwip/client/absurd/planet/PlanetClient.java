/*
 * Client-side behaviour of the Personal Planet, set up once by init(), which registers renderers,
 * particles and a reload listener and installs static callbacks for the shared planet code. Server
 * syncs arrive through sync() and are queued in PENDING when the planet entity is not loaded yet;
 * planetTick() drains that queue, starts the looping sounds and spawns dust, stars, weather and
 * dynamic light for each planet. The per-client tick() decays the camera shake that shakeFx()
 * starts and recomputes the anyPlanet and anyShrunkClient flags. The other FX handlers add mining
 * streaks and lightning bolts to each planet's PlanetClientData.
 */
package com.milelor.fwip.client.absurd.planet;

import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.StuckDartLayer;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanetDart;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetBlock;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetClientBridge;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGrid;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetSounds;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetSyncPayload;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipClientHooks;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side wiring for the Personal Planet: entity renderer, particles,
 * block sync, sounds, local weather, the camera shake and the planet's FX
 * handlers. Also hides darts stuck in a body shrunk by a planet core.
 */
public final class PlanetClient {
    private PlanetClient() {}

    /** Key: the {@link PersonalPlanet} entity id. Sync that beat the spawn. */
    private static final Int2ObjectMap<List<PlanetSyncPayload>> PENDING = new Int2ObjectOpenHashMap<>();

    /** Camera shake state. */
    private static float shake;
    private static float shakeO;
    /**
     * Ticks left in the current shake; counts down once per client tick.
     */
    private static int shakeTicks;
    /**
     * The tick count the current shake started with, so tick() can work out the fraction
     * remaining.
     */
    private static int shakeTotal;

    private static final RandomSource RANDOM = RandomSource.create();
    /** Decremented to give client-only streak blocks negative ids. */
    private static int streakIndex = -1;

    /**
     * Scratch rotation and vector reused for every drop in weather(); their contents are only
     * valid until the next drop overwrites them.
     */
    private static final Quaternionf Q = new Quaternionf();
    private static final Vector3f V = new Vector3f();

    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;
        hooks.registerEntityRenderer(PersonalPlanetDart.PLANET, PlanetRenderer::new);
        hooks.registerParticleProvider(PersonalPlanetDart.DUST, PlanetParticles.DustProvider::new);
        hooks.registerParticleProvider(PersonalPlanetDart.STAR, PlanetParticles.StarProvider::new);
        hooks.registerParticleProvider(PersonalPlanetDart.RAIN, PlanetParticles.RainProvider::new);
        hooks.registerParticleProvider(PersonalPlanetDart.SNOW, PlanetParticles.SnowProvider::new);
        hooks.registerParticleProvider(PersonalPlanetDart.SPLASH, PlanetParticles.SplashProvider::new);

        // Bump the mesh generation on resource reload so planet meshes are rebuilt.
        hooks.registerClientReloadListener(com.milelor.fwip.Fwip.id("planet_meshes"),
                new net.minecraft.server.packs.resources.SimplePreparableReloadListener<Boolean>() {
                    @Override
                    protected Boolean prepare(net.minecraft.server.packs.resources.ResourceManager manager,
                                              net.minecraft.util.profiling.ProfilerFiller profiler) { return true; }

                    @Override
                    protected void apply(Boolean ready,
                                         net.minecraft.server.packs.resources.ResourceManager manager,
                                         net.minecraft.util.profiling.ProfilerFiller profiler) {
                        PlanetClientData.generation++;
                    }
                });

        // ── Server → client wiring ──────────────────────────────────────────
        PlanetSyncPayload.clientHandler = PlanetClient::sync;
        PersonalPlanet.clientTick = PlanetClient::planetTick;
        PersonalPlanet.clientRemoved = p -> FwipCompat.dynamicLight(p, 0);
        PlanetClientBridge.clientPlanetOf = PlanetClient::clientPlanetOf;
        ClientFx.register(PersonalPlanetDart.FX_SHAKE, PlanetClient::shakeFx);
        ClientFx.register(PersonalPlanetDart.FX_MINED, PlanetClient::minedFx);
        ClientFx.register(PersonalPlanetDart.FX_LIGHTNING, PlanetClient::lightningFx);

        FwipClient.onClientTick(PlanetClient::tick);
        // Camera shake, added to the view angles.
        FwipClient.addCameraModifier((angles, pt) -> {
            // Returning only when both the current and previous values are gone lets the last
            // interpolated frame still fade down to zero.
            if (shakeTicks <= 0 && shakeO <= 0) return;
            // Scaled by the camera motion preference.
            float s = net.minecraft.util.Mth.lerp(pt, shakeO, shake)
                    * com.milelor.fwip.config.ClientPrefs.Motion.camera(0.3F);
            if (s <= 0) return;
            // Game time plus partial tick gives a smooth clock; sines at unrelated frequencies
            // make the wobble look irregular. With no level the clock is just the partial tick.
            double t = (Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime()) + pt;
            // Yaw and pitch can reach 1.0 times s, since 0.6 + 0.4 = 1.0; roll reaches 0.5 times
            // s.
            angles.yaw += (float) (Math.sin(t * 2.7) * 0.6 + Math.sin(t * 5.3) * 0.4) * s;
            angles.pitch += (float) (Math.sin(t * 3.1 + 1.0) * 0.6 + Math.sin(t * 6.1) * 0.4) * s;
            angles.roll += (float) (Math.sin(t * 2.3 + 2.0) * 0.5) * s;
        });

        FwipClient.onLogout(() -> {
            // Queued syncs, shake and both flags are per-world state and would otherwise carry
            // into the next server.
            PENDING.clear();
            shakeO = shake = 0;
            shakeTicks = 0;
            PlanetClientBridge.anyPlanet = false;
            PlanetGravity.anyShrunkClient = false;
        });

        StuckDartLayer.registerHider((dart, host) -> {
            // Hide darts stuck in a living body shrunk by a planet core.
            if (!PlanetClientBridge.anyPlanet) return false;
            net.minecraft.world.entity.Entity e = Minecraft.getInstance().level == null ? null
                    : Minecraft.getInstance().level.getEntity(host.id);
            return e instanceof net.minecraft.world.entity.LivingEntity l
                    && PlanetGravity.hasCoreShrink(l);
        });

        PlanetController.init();
        PlanetRemote.init();
        PlanetMining.init();
        PlanetSelfTest.init();
    }

    // ─── Sync (from the server) ─────────────────────────────────────────────

    private static void sync(PlanetSyncPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getEntity(p.entityId()) instanceof PersonalPlanet planet) {
            List<PlanetSyncPayload> queued = PENDING.remove(p.entityId());
            // Queued payloads are replayed in arrival order before the current one, so block
            // updates apply in the order the server sent them.
            if (queued != null) for (PlanetSyncPayload q : queued) planet.acceptSync(q.blocks(), q.full(), q.first());
            planet.acceptSync(p.blocks(), p.full(), p.first());
            return;
        }
        // The planet entity isn't here yet; keep the sync until it shows up.
        List<PlanetSyncPayload> list = PENDING.computeIfAbsent(p.entityId(), k -> new ArrayList<>());
        // A first payload starts a fresh state, so anything queued before it is stale and dropped.
        if (p.first()) list.clear();
        list.add(p);
    }

    // ─── Per-planet tick ─────────────────────────────────────────────────────

    private static void planetTick(PersonalPlanet planet) {
        Minecraft mc = Minecraft.getInstance();
        // Set for every ticking planet; tick() later recomputes it by scanning the level.
        PlanetClientBridge.anyPlanet = true;

        // Catches syncs that were queued before the entity appeared and had no later payload to
        // flush them.
        List<PlanetSyncPayload> pending = PENDING.remove(planet.getId());
        if (pending != null) for (PlanetSyncPayload p : pending) planet.acceptSync(p.blocks(), p.full(), p.first());

        PlanetClientData data = PlanetClientData.of(planet);

        // ── Sounds: started once per planet, volume updated every tick ──────
        if (!data.humStarted) {
            data.humStarted = true;
            mc.getSoundManager().play(new Loop(planet, PlanetSounds.HUM.get(), p -> true, 0.6f, 0.95f) {
                // During HOMECOMING the hum fades over 30 ticks: at a phase age of 15 the level is
                // 0.5, and from 30 on it is 0.
                float level() { return planet.phase() == PersonalPlanet.HOMECOMING ? Math.max(0, 1f - planet.phaseAge(0f) / 30f) : 1f; }
            });
        }
        if (!data.suctionStarted && planet.phase() == PersonalPlanet.FORMING) {
            data.suctionStarted = true;
            mc.getSoundManager().play(new Loop(planet, PlanetSounds.SUCTION.get(),
                    p -> p.phase() == PersonalPlanet.FORMING, 0.7f, 1f) {
                float level() {
                    // Fades out over the last 20 ticks before formEnd and fades in over the first
                    // 10 ticks of age. With formEnd 100 and age 90, left is 10, so the level is
                    // 0.5 times 1.
                    float left = planet.formEnd() - planet.age(0f);
                    return Mth.clamp(left / 20f, 0f, 1f) * Mth.clamp(planet.age(0f) / 10f, 0f, 1f);
                }
            });
        }

        ClientLevel level = (ClientLevel) planet.level();
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        weather(planet, data, dart, mc);

        // ── Dust rising from hollow rim blocks ───────────────────────────────
        double dust = dart == null ? 4 : dart.dustPerSecond.d();
        // The per-second rate becomes a per-tick chance: the default of 4 per second gives a 0.2
        // chance each tick, and at most one particle per tick.
        if (!data.rim.isEmpty() && RANDOM.nextDouble() < dust / 20.0 && planet.phase() != PersonalPlanet.FORMING) {
            BlockPos o = data.rim.get(RANDOM.nextInt(data.rim.size()));
            // Rim positions can be mined or changed, so dust only rises where the block is still
            // the hollow block.
            if (level.getBlockState(o).is(PersonalPlanetDart.HOLLOW.get())) {
                level.addParticle(PersonalPlanetDart.DUST.get(), o.getX() + RANDOM.nextDouble(),
                        o.getY() + 0.9 + RANDOM.nextDouble() * 0.2, o.getZ() + RANDOM.nextDouble(), 0, 0.006, 0);
            }
        }

        // ── Stars on a shell around the planet at night ──────────────────────
        double stars = dart == null ? 3 : dart.starsPerSecond.d();
        if (planet.phase() == PersonalPlanet.PLANET && level.isDarkOutside() && RANDOM.nextDouble() < stars / 20.0) {
            double c = planet.cellSize();
            // Stars sit 15 to 40 cells beyond the radius; with a radius of 10 and a cell size of
            // 0.5, that is 17.5 to 30 blocks from the center.
            double r = planet.radius() + (15.0 + RANDOM.nextDouble() * 25.0) * c;
            // Taking acos(1 - 2u) as the polar angle spreads the points evenly over the sphere
            // instead of bunching them at the poles.
            double th = Math.acos(1 - 2 * RANDOM.nextDouble()), ph = RANDOM.nextDouble() * Math.PI * 2;
            Particle p = mc.particleEngine.createParticle(PersonalPlanetDart.STAR.get(),
                    planet.centerX() + Math.sin(th) * Math.cos(ph) * r,
                    planet.centerY() + Math.cos(th) * r,
                    planet.centerZ() + Math.sin(th) * Math.sin(ph) * r, 0, 0, 0);
            // Star size follows the cell size, so smaller planets get smaller stars.
            if (p != null) p.scale((float) (c * 8));
        }

        // ── Dynamic light: the brightest present block lights the planet ────
        if (com.milelor.fwip.compat.FwipCompat.isDynamicLightsPresent() && planet.tickCount % 10 == 0) {
            int glow = 0;
            // The light level is the maximum emission among present blocks, so one lit torch is
            // enough to light the whole planet.
            for (PlanetBlock b : planet.blocks) if (planet.present(b)) glow = Math.max(glow, b.state.getLightEmission());
            com.milelor.fwip.compat.FwipCompat.dynamicLight(planet, glow);
        }
    }

    /**
     * The planet's local weather: fades rain/snow in and out from the
     * planet's weather bits, starts the rain loop and spawns falling
     * particles around the planet and around the rider.
     */
    private static void weather(PersonalPlanet planet, PlanetClientData data, PersonalPlanetDart dart, Minecraft mc) {
        int w = planet.weather();
        // The low two bits hold the weather kind; rain only counts while the planet is in the
        // PLANET phase.
        boolean wet = (w & 3) != PersonalPlanet.CLEAR && planet.phase() == PersonalPlanet.PLANET;
        data.snowing = (w & PersonalPlanet.SNOW_BIT) != 0;
        // Each tick moves the rain intensity by one step: with the default 40 fade ticks, the step
        // is 0.025 and a full fade takes 40 ticks. The max() guards against a divide by zero.
        float step = 1f / Math.max(1, dart == null ? 40 : dart.weatherFadeTicks.i());
        data.rainO = data.rain;
        data.rain = Mth.clamp(data.rain + (wet ? step : -step), 0f, 1f);
        // Thunder strength follows the rain fade, so it rises and falls with the rain.
        data.thunder = (w & 3) == PersonalPlanet.THUNDER ? data.rain : 0f;

        // Rain loop: full volume for the rider, quieter for everyone else.
        if (data.rain > 0f && !data.rainStarted) {
            data.rainStarted = true;
            mc.getSoundManager().play(new Loop(planet, PlanetSounds.RAIN.get(),
                    p -> PlanetClientData.of(p).rain > 0f || p.phase() == PersonalPlanet.PLANET, 0.8f, 1f) {
                float level() {
                    PlanetClientData d = PlanetClientData.of(planet);
                    float riding = PlanetController.planet() == planet ? 1f : 0.45f;
                    // While snowing the rain loop stays running but silent, so switching back to
                    // rain needs no new sound.
                    return d.snowing ? 0f : d.rain * riding;
                }
            });
        }
        // The fade above still advances while the game is paused; only spawning stops.
        if (data.rain <= 0f || mc.isPaused()) return;

        double c = planet.cellSize();
        double cloud = dart == null ? 12 : dart.cloudHeight.d();
        double sky = planet.radius() + cloud * c;
        float speed = (float) ((data.snowing ? 0.22 : 1.4) * c);

        // Adding a random fraction before flooring rounds at random: a rain of 0.35 with the
        // default 10 gives 3.5 plus u, which is 3 or 4 drops and 3.5 on average.
        int around = Mth.floor(data.rain * (dart == null ? 10 : dart.rainAround.d()) + RANDOM.nextFloat());
        int near = 0;
        Vec3 riderUp = null;
        if (PlanetController.planet() == planet && mc.player != null) {
            near = Mth.floor(data.rain * (dart == null ? 22 : dart.rainNear.d()) + RANDOM.nextFloat());
            riderUp = new Vec3(mc.player.getX() - planet.centerX(), mc.player.getY() - planet.centerY(),
                    mc.player.getZ() - planet.centerZ()).normalize();
        }
        for (int i = 0, total = around + near; i < total; i++) {
            double dx, dy, dz;
            // Indices from around upward are the extra rider drops; when no rider is set, near is
            // 0, so this branch never runs.
            if (i >= around && riderUp != null) {
                // Extra drops in a cap around the rider's up direction; the
                // cap angle grows with cell size relative to the radius.
                double cap = Math.min(1.2, 14.0 * c / Math.max(1e-6, planet.radius()));
                // Drawing the cosine evenly between cos(cap) and 1 spreads the drops evenly over
                // the spherical cap.
                double cosT = 1 - RANDOM.nextDouble() * (1 - Math.cos(cap));
                double sinT = Math.sqrt(Math.max(0, 1 - cosT * cosT)), ph = RANDOM.nextDouble() * Math.PI * 2;
                // The helper axis is picked so it is never nearly parallel to riderUp, which would
                // make the cross product degenerate.
                Vec3 a = Math.abs(riderUp.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
                Vec3 e1 = riderUp.cross(a).normalize(), e2 = riderUp.cross(e1);
                dx = riderUp.x * cosT + (e1.x * Math.cos(ph) + e2.x * Math.sin(ph)) * sinT;
                dy = riderUp.y * cosT + (e1.y * Math.cos(ph) + e2.y * Math.sin(ph)) * sinT;
                dz = riderUp.z * cosT + (e1.z * Math.cos(ph) + e2.z * Math.sin(ph)) * sinT;
            } else {
                double th = Math.acos(1 - 2 * RANDOM.nextDouble()), ph = RANDOM.nextDouble() * Math.PI * 2;
                dx = Math.sin(th) * Math.cos(ph);
                dy = Math.cos(th);
                dz = Math.sin(th) * Math.sin(ph);
            }
            // The direction is taken in world space, so the inverse planet rotation turns it into
            // the planet's local frame, where the surface lookup and fall() work.
            Vector3f local = planet.rotation(Q).transformInverse(V.set((float) dx, (float) dy, (float) dz));
            float ground = data.surfaceAlong(planet, local.x, local.y, local.z);
            double start = sky + RANDOM.nextDouble() * 2 * c;
            // Life is the number of ticks to fall from start to the ground: start 30, ground 10
            // and speed 1.4 give ceil(14.29) = 15 ticks.
            int life = Math.max(1, (int) Math.ceil((start - ground) / speed));
            PlanetParticles.fall(planet, local.x, local.y, local.z, start, speed, life, data.snowing);
        }
    }

    /**
     * A looping sound that follows the planet's center and stops once the
     * planet is removed or {@code alive} no longer holds.
     */
    private abstract static class Loop extends AbstractTickableSoundInstance {
        protected final PersonalPlanet planet;
        private final Predicate<PersonalPlanet> alive;
        /**
         * The volume at a level of 1; tick() multiplies level() by it.
         */
        private final float full;

        Loop(PersonalPlanet planet, net.minecraft.sounds.SoundEvent event,
             Predicate<PersonalPlanet> alive, float volume, float pitch) {
            super(event, net.minecraft.sounds.SoundSource.NEUTRAL, RandomSource.create());
            this.planet = planet;
            this.alive = alive;
            this.full = volume;
            this.looping = true;
            this.delay = 0;
            // The volume starts at zero and is first set by tick(); canStartSilent() lets the
            // sound manager play it even while silent.
            this.volume = 0;
            this.pitch = pitch;
            this.x = planet.centerX();
            this.y = planet.centerY();
            this.z = planet.centerZ();
        }

        /** Volume factor for this client, scaled by the full volume. */
        abstract float level();

        @Override
        public void tick() {
            if (planet.isRemoved() || !alive.test(planet)) {
                stop();
                return;
            }
            x = planet.centerX();
            y = planet.centerY();
            z = planet.centerZ();
            // Negative levels are clamped to zero so the volume never goes below silence.
            volume = full * Math.max(0, level());
        }

        @Override
        public boolean canStartSilent() { return true; }
    }

    /**
     * Runs once per client tick: it decays the shake and refreshes the global flags read by shared
     * code.
     */
    private static void tick(Minecraft mc) {
        shakeO = shake;
        if (shakeTicks > 0) {
            shakeTicks--;
            // The fraction of the shake remaining, from 1 down to 0. While f is above about 0.27
            // the decay factor is just 0.92; after that it drops faster. With a total of 20 and 2
            // ticks left, f is 0.1, so shake is multiplied by 0.92 times 0.5 = 0.46.
            float f = shakeTotal <= 0 ? 0 : (float) shakeTicks / shakeTotal;
            shake *= 0.92f * Math.min(1f, f * 3f + 0.2f); // eased-out decay
            // This forces an exact zero when time runs out instead of leaving a small leftover
            // value.
            if (shakeTicks <= 0) shake = 0;
        }
        // Whether any planet is loaded in the client level.
        boolean any = false;
        if (mc.level != null) for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof PersonalPlanet) { any = true; break; }
        }
        PlanetClientBridge.anyPlanet = any;
        // Whether the camera entity is currently shrunk.
        PlanetGravity.anyShrunkClient = mc.getCameraEntity() instanceof net.minecraft.world.entity.LivingEntity l
                && PlanetGravity.shrinkOf(l) < 0.999;
    }

    // ─── FX handlers ─────────────────────────────────────────────────────────

    private static void shakeFx(ClientLevel level, DartFxPayload fx) {
        // The vector carries the strength in x and the duration in ticks in y; the duration is at
        // least 1.
        float strength = (float) fx.vec().x;
        int ticks = Math.max(1, (int) fx.vec().y);
        // Overlapping shakes take the strongest, not the sum.
        shake = Math.max(shake, strength);
        shakeTicks = Math.max(shakeTicks, ticks);
        // The easing restarts from the new duration, so a re-triggered shake decays from full
        // again.
        shakeTotal = shakeTicks;
    }

    private static void minedFx(ClientLevel level, DartFxPayload fx) {
        if (!(level.getEntity(fx.entityA()) instanceof PersonalPlanet planet)) return;
        // The second entity field carries a block state id rather than an entity.
        BlockState state = Block.stateById(fx.entityB());
        Vec3 at = fx.pos();
        PlanetParticles.crumbs(planet, state, at, 10);
        // Bit 30 marks a streak request; the low 30 bits hold the packed grid key.
        if ((fx.data() & 0x4000_0000) == 0) return; // no streak requested
        PersonalPlanetDart.get();
        int key = fx.data() & 0x3FFF_FFFF;
        // A client-only block that flies from the mined spot to the target,
        // oriented by the grid cell packed into the key.
        PlanetBlock b = new PlanetBlock(--streakIndex, (byte) 0, state, null, null);
        b.rot = PlanetGrid.groundRot(PlanetBlock.keyX(key), PlanetBlock.keyY(key), PlanetBlock.keyZ(key));
        Vec3 to = fx.vec();
        PlanetClientData.of(planet).streaks.add(new PlanetClientData.Streak(b,
                at.x, at.y, at.z, to.x, to.y, to.z, level.getGameTime(), 8));
    }

    private static void lightningFx(ClientLevel level, DartFxPayload fx) {
        if (!(level.getEntity(fx.entityA()) instanceof PersonalPlanet planet)) return;
        PlanetClientData data = PlanetClientData.of(planet);
        Vec3 d = fx.vec();
        // The bolt keeps its local direction, the start time and the second entity field from the
        // payload.
        data.lightning.add(new PlanetClientData.Bolt((float) d.x, (float) d.y, (float) d.z,
                level.getGameTime(), fx.entityB()));
        float ground = data.surfaceAlong(planet, (float) d.x, (float) d.y, (float) d.z);
        // surfaceAlong gives the distance to the surface along the direction, so scaling the
        // direction by it gives the local ground point, which toWorld converts to world space.
        Vec3 hit = planet.toWorld(d.x * ground, d.y * ground, d.z * ground);
        for (int i = 0; i < 8; i++) PlanetParticles.splash(planet, hit, true);
    }

    /**
     * Collects every planet entity in the level's render list, in that list's order.
     */
    static List<PersonalPlanet> planets(ClientLevel level) {
        List<PersonalPlanet> out = new ArrayList<>();
        for (Entity e : level.entitiesForRendering()) if (e instanceof PersonalPlanet p) out.add(p);
        return out;
    }

    /** The planet the local player rides; null for any other entity. */
    private static PersonalPlanet clientPlanetOf(Entity e) {
        // The player is compared by identity, so only the local player maps to the controlled
        // planet.
        return e == Minecraft.getInstance().player ? PlanetController.planet() : null;
    }
}
