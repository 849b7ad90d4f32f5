/*
 * Client-side meteor effects, wired up by init: it registers handlers for impact and splash
 * payloads, installs tick hooks on stars and debris, and adds a camera modifier, a per-tick light
 * decay and a logout reset. An impact spawns particle bursts. It also queues a Light in LIGHTS,
 * which tickLights dims one level per tick. It may start a shake, stored in shakeStart,
 * shakeLength and shakeStrength, which shake() reads every frame. Every particle spawn goes
 * through far, which thins spawns according to the player's particle setting.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.terrain.AbsurdTerrain;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationStar;
import com.milelor.fwip.dart.behavior.absurd.terrain.MeteorDebris;
import com.milelor.fwip.dart.behavior.absurd.terrain.MeteorImpact;
import com.milelor.fwip.network.payload.DartFxPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * Meteor visuals on the client: impact bursts, water splashes, falling-star glow, embers and
 * trails, burning debris, the falling whistle, short-lived dynamic lights and camera shake.
 */
final class MeteorFx {

    /**
     * Static holder only; no instances are made.
     */
    private MeteorFx() {}

    // ---- dynamic lights ---------------------------------------------------------------------------
    private static final List<Light> LIGHTS = new ArrayList<>();

    /**
     * Each impact adds one Light to LIGHTS. Its level is 15 minus its age, and age rises by one
     * each client tick. The light therefore shows levels 15 down to 1 over 15 ticks and is removed
     * on the 16th.
     */
    private static final class Light {
        final Vec3 at;
        int age;
        Light(Vec3 at) { this.at = at; }
    }

    // ---- camera shake ------------------------------------------------------------------------------
    private static long shakeStart = Long.MIN_VALUE;
    /**
     * shakeStart set to Long.MIN_VALUE means no shake. Otherwise it holds the game tick the shake
     * began on. shakeLength is at least 1 tick and shakeStrength is the peak strength at that
     * first tick.
     */
    private static int shakeLength;
    private static float shakeStrength;

    static void init() {
        // Impact burst.
        ClientFx.register(MeteorImpact.FX_IMPACT, MeteorFx::impact);
        // Splash: cloud steam, splash crown and bubbles.
        ClientFx.register(ConstellationDart.FX_SPLASH, MeteorFx::splash);
        // Star hooks: the glow while a star burns, the whistle once it falls, the glow cleared
        // once a star is gone.
        ConstellationStar.clientTick = MeteorFx::starTick;
        // A new Whistle is played once per fall start; the sound stops itself in Whistle.tick.
        ConstellationStar.clientFallStarted = s -> Minecraft.getInstance().getSoundManager()
                .play(new Whistle(s));
        // Level 0 turns the star's glow off when the star is removed.
        ConstellationStar.clientRemoved = s -> FwipCompat.dynamicLight(s, 0);
        // Burning debris smoulders while it flies.
        MeteorDebris.clientTick = MeteorFx::debrisTick;
        // Shake: decaying, scaled by the camera motion preference.
        FwipClient.addCameraModifier((angles, pt) -> {
            // shake returns 0 when no shake is running or it has run out, so the angles are left
            // untouched.
            float s = shake(pt);
            if (s <= 0f) return;
            // The preference can scale the shake down to zero, which is checked again before
            // touching the angles.
            s *= ClientPrefs.Motion.camera(0.3f);
            if (s <= 0f) return;
            ClientLevel level = Minecraft.getInstance().level;
            // Time includes the partial tick so the wobble moves smoothly between ticks. Each axis
            // uses its own frequency and phase so pitch, yaw and roll do not swing together.
            float t = level == null ? 0f : (float) level.getGameTime() + pt;
            angles.pitch += s * Mth.sin(t * 3.1f) * 1.6f;
            angles.yaw += s * Mth.sin(t * 3.9f + 1.3f) * 1.1f;
            angles.roll += s * Mth.sin(t * 2.7f + 0.4f) * 1.3f;
        });
        // Dynamic light decay.
        FwipClient.onClientTick(mc -> tickLights());
        // This drops the shake and removes every queued light so neither carries over into the
        // next world.
        FwipClient.onLogout(() -> {
            shakeStart = Long.MIN_VALUE;
            for (Light l : LIGHTS) FwipCompat.removeDynamicLight(l);
            LIGHTS.clear();
        });
    }

    // ---- stars: glow, embers, the trail, debris fire -----------------------------------------------

    private static void starTick(ConstellationStar s) {
        // Runs only for a star in a client level.
        if (!(s.level() instanceof ClientLevel level)) return;
        int phase = s.phase();
        boolean burning = phase == 5 || phase == 6; // igniting, falling
        // Full light while phases 5 or 6 last; any other phase sets it back to 0.
        FwipCompat.dynamicLight(s, burning ? 15 : 0);
        RandomSource r = level.getRandom();

        // About every other tick in phase 0, while heldId is negative. The dust is placed on the
        // eased flight path at the star's current age divided by flyTicks, not at its entity
        // position.
        if (phase == 0 && s.heldId() < 0 && r.nextInt(2) == 0) {
            // Stardust along the flight path, at the position for the star's current age.
            float age = ConstellationStar.age(s.stampValue(), level.getGameTime(), 0f);
            Vec3 at = s.position().add(ConstellationStar.flight(s.flightFrom(),
                    ConstellationStar.flightEase(age / s.flyTicks(), s.straightUp())));
            // Jittered up to ±0.2 on x and z, drifting slowly down.
            far(level, AbsurdTerrain.STARDUST.get(), at.x + (r.nextDouble() - 0.5) * 0.4, at.y,
                    at.z + (r.nextDouble() - 0.5) * 0.4, 0, -0.01, 0);
        }

        // burn is the share of the ignition time gone, clamped to 0..1. Math.max(1, ...) keeps a
        // zero igniteTicks from dividing by zero.
        if (phase == 5) {
            // Igniting: sparks around the star, thickening as the ignition nears its end.
            float burn = Mth.clamp(ConstellationStar.age(s.stampValue(), level.getGameTime(), 0f)
                    / Math.max(1, s.igniteTicks()), 0f, 1f);
            // Spark count steps up with burn: 1 at the start, 2 from burn 1/3, 3 from 2/3, and 4
            // only when burn reaches 1. Sparks sit within ±size/4 of the star and fall.
            int n = 1 + (int) (burn * 3f);
            for (int i = 0; i < n; i++) {
                far(level, AbsurdTerrain.METEOR_SPARK.get(), s.getX() + (r.nextDouble() - 0.5) * s.size() * 0.5,
                        s.getY() + (r.nextDouble() - 0.5) * s.size() * 0.5,
                        s.getZ() + (r.nextDouble() - 0.5) * s.size() * 0.5,
                        (r.nextDouble() - 0.5) * 0.1, -0.05 - r.nextDouble() * 0.1, (r.nextDouble() - 0.5) * 0.1);
            }
            // Smoke on about one tick in three.
            if (r.nextInt(3) == 0) {
                far(level, ParticleTypes.LARGE_SMOKE, s.getX(), s.getY(), s.getZ(), 0, 0.02, 0);
            }
        } else if (phase == 6) {
            // Falling: flame, smoke and sparks spread along the last tick of travel behind the star,
            // plus an occasional campfire smoke column.
            Vector3fc d = s.fallDir();
            double speed = s.speed();
            double size = s.size();
            // Sample count scales with speed and is clamped to 2..10. Speed 0.3 gives ceil(0.6)=1,
            // raised to 2. Speed 2.2 gives 5. Speed 6 gives 12, capped at 10.
            int steps = Mth.clamp((int) Math.ceil(speed * 2.0), 2, 10);
            for (int i = 0; i < steps; i++) {
                // k runs from 0 up to speed*(steps-1)/steps. Stepping back along fallDir spreads
                // the points over the distance covered in the last tick.
                double k = speed * i / steps;
                double x = s.getX() - d.x() * k, y = s.getY() - d.y() * k, z = s.getZ() - d.z() * k;
                double spread = size * 0.3;
                far(level, ParticleTypes.FLAME, x + (r.nextDouble() - 0.5) * spread,
                        y + (r.nextDouble() - 0.5) * spread, z + (r.nextDouble() - 0.5) * spread,
                        (r.nextDouble() - 0.5) * 0.05, 0.02, (r.nextDouble() - 0.5) * 0.05);
                // Smoke only on even samples, with twice the flame spread.
                if (i % 2 == 0) {
                    far(level, ParticleTypes.LARGE_SMOKE, x + (r.nextDouble() - 0.5) * spread * 2,
                            y + (r.nextDouble() - 0.5) * spread * 2, z + (r.nextDouble() - 0.5) * spread * 2,
                            0, 0.01, 0);
                }
                if (r.nextInt(3) == 0) {
                    far(level, AbsurdTerrain.METEOR_SPARK.get(), x, y, z, (r.nextDouble() - 0.5) * 0.25,
                            (r.nextDouble() - 0.2) * 0.2, (r.nextDouble() - 0.5) * 0.25);
                }
            }
            // About one tick in four.
            if (r.nextInt(4) == 0) {
                far(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, s.getX(), s.getY(), s.getZ(), 0, 0.01, 0);
            }
        }
    }

    private static void debrisTick(MeteorDebris d) {
        // Only burning debris in a client level smoulders.
        if (!(d.level() instanceof ClientLevel level) || !d.isOnFire()) return;
        RandomSource r = level.getRandom();
        // Smoke every other tick of the debris' life, half its scale above its position.
        if (d.tickCount % 2 == 0) {
            far(level, ParticleTypes.SMOKE, d.getX(), d.getY() + d.scale() * 0.5, d.getZ(), 0, 0.02, 0);
        }
        if (r.nextInt(3) == 0) {
            // Flame on about a third of ticks.
            far(level, ParticleTypes.FLAME, d.getX(), d.getY() + d.scale() * 0.5, d.getZ(), 0, 0.01, 0);
        }
    }

    /**
     * The looping whistle of a falling star: follows the star, pitch rising with fall speed, and
     * stops once the star is removed or leaves the falling phase.
     */
    static final class Whistle extends AbstractTickableSoundInstance {
        /**
         * Kept so each tick can follow the star and read its phase and speed.
         */
        private final ConstellationStar star;

        Whistle(ConstellationStar star) {
            // Starts looping at once, at volume 4 and the lowest pitch of 0.5, at the star's
            // position.
            super(AbsurdTerrain.METEOR_WHISTLE.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.star = star;
            this.looping = true;
            this.delay = 0;
            this.volume = 4f;
            this.pitch = 0.5f;
            this.x = star.getX();
            this.y = star.getY();
            this.z = star.getZ();
        }

        @Override
        public void tick() {
            // stop() ends the sound as soon as the star is gone or its phase is no longer FALLING.
            if (star.isRemoved() || star.phase() != ConstellationStar.FALLING) {
                stop();
                return;
            }
            this.x = star.getX();
            this.y = star.getY();
            this.z = star.getZ();
            // Pitch climbs with speed relative to the configured maximum meteor speed.
            ConstellationDart d = ConstellationDart.get();
            // 3.5 is used when there is no ConstellationDart. The 0.1 floor keeps the division
            // below from blowing up.
            double max = d == null ? 3.5 : Math.max(0.1, d.meteorMaxSpeed());
            // Pitch spans 0.5 to 1.8. For example, speed 1.75 against max 3.5 gives 0.5 + 1.3*0.5
            // = 1.15.
            this.pitch = 0.5f + 1.3f * (float) Mth.clamp(star.speed() / max, 0.0, 1.0);
        }
    }

    // ---- fx: the impact burst, the splash steam ----------------------------------------------------

    private static void impact(ClientLevel level, DartFxPayload fx) {
        // The payload packs radius in vec.x, power in vec.y and shake range in vec.z. data holds a
        // block state id. Radius and power are floored at 0.5.
        Minecraft mc = Minecraft.getInstance();
        Vec3 at = fx.pos();
        double radius = Math.max(0.5, fx.vec().x);
        double power = Math.max(0.5, fx.vec().y);
        double shakeRange = fx.vec().z;
        // This surface state picks the dust particle for the outward ring.
        BlockState surface = Block.stateById(fx.data());
        RandomSource r = level.getRandom();
        boolean calm = ClientPrefs.Motion.flashReduced();
        float flash = ClientPrefs.Motion.flash(0.5f);

        // Sky flash unless flashes are reduced; the flash particle scales with the preference.
        if (!calm) level.setSkyFlashTime(2);
        // The value passed in the x velocity slot is radius*1.6*max(0.3, flash). For example,
        // radius 3 and flash 0.5 give 2.4.
        if (flash > 0.01f) {
            far(level, AbsurdTerrain.IMPACT_FLASH.get(), at.x, at.y + 1.0,
                    at.z, radius * 1.6 * Math.max(0.3f, flash), 0, 0);
        }

        // Dynamic light a block above the impact point, fading out over the following ticks.
        int n;
        // LIGHTS is locked here and in tickLights.
        synchronized (LIGHTS) {
            LIGHTS.add(new Light(at.add(0.0, 1.0, 0.0)));

            // Fire flare, scaled by power.
            n = (int) (20 + power * 6);
        }
        // n = 20 + power*6, truncated, so power 4 gives 44 flames. Their vertical speed is forced
        // upward.
        for (int i = 0; i < n; i++) {
            Vec3 v = randomDir(r).scale(0.15 + r.nextDouble() * 0.35 * power / 4.0);
            far(level, ParticleTypes.FLAME, at.x, at.y + 0.6, at.z, v.x, Math.abs(v.y) * 0.8 + 0.05, v.z);
        }
        // Ten lava drops scattered over a square as wide as the radius.
        for (int i = 0; i < 10; i++) {
            far(level, ParticleTypes.LAVA, at.x + (r.nextDouble() - 0.5) * radius, at.y + 0.3,
                    at.z + (r.nextDouble() - 0.5) * radius, 0, 0, 0);
        }
        // Meteor sparks.
        for (int i = 0; i < 30; i++) {
            // Thirty sparks with speed 0.3 to 0.8, each given at least 0.2 upward speed.
            Vec3 v = randomDir(r).scale(0.3 + r.nextDouble() * 0.5);
            far(level, AbsurdTerrain.METEOR_SPARK.get(), at.x, at.y + 0.6, at.z,
                    v.x, Math.abs(v.y) + 0.2, v.z);
        }
        // Rising smoke column + low campfire smoke.
        for (int i = 0; i < 24; i++) {
            // The smoke starts 0.5 to 2.5 above the impact and rises.
            far(level, ParticleTypes.LARGE_SMOKE, at.x + (r.nextDouble() - 0.5) * radius,
                    at.y + 0.5 + r.nextDouble() * 2.0, at.z + (r.nextDouble() - 0.5) * radius,
                    (r.nextDouble() - 0.5) * 0.08, 0.05 + r.nextDouble() * 0.12, (r.nextDouble() - 0.5) * 0.08);
        }
        for (int i = 0; i < 6; i++) {
            far(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x + (r.nextDouble() - 0.5) * radius * 0.8,
                    at.y + 0.5, at.z + (r.nextDouble() - 0.5) * radius * 0.8,
                    0, 0.06 + r.nextDouble() * 0.04, 0);
        }
        // A ring of surface block dust hurled outward, with poofs further out.
        ParticleOptions dust = surface.isAir() ? ParticleTypes.POOF
                : new BlockParticleOption(ParticleTypes.BLOCK, surface);
        // 48 evenly spaced angles, each jittered by up to 0.1 radians. The dust starts at half the
        // radius and flies outward along its angle.
        int ring = 48;
        for (int i = 0; i < ring; i++) {
            double a = (Mth.TWO_PI * i / ring) + r.nextDouble() * 0.1;
            double sp = 0.4 + r.nextDouble() * 0.4;
            far(level, dust, at.x + Math.cos(a) * radius * 0.5, at.y + 0.2, at.z + Math.sin(a) * radius * 0.5,
                    Math.cos(a) * sp, 0.15 + r.nextDouble() * 0.2, Math.sin(a) * sp);
            // Every third angle also gets a slower poof at 0.7 of the radius, making 16 poofs.
            if (i % 3 == 0) {
                far(level, ParticleTypes.POOF, at.x + Math.cos(a) * radius * 0.7, at.y + 0.2,
                        at.z + Math.sin(a) * radius * 0.7, Math.cos(a) * sp * 0.5, 0.02, Math.sin(a) * sp * 0.5);
            }
        }

        // Camera shake, scaled by power and falling off with the player's distance.
        if (mc.player != null && shakeRange > 0.0) {
            double dist = mc.player.position().distanceTo(at);
            if (dist <= shakeRange) {
                // Strength is min(1.6, power/3.5) scaled linearly down to 0 at the edge of the
                // range. For example, power 7, range 20 and distance 5 give 1.6*0.75 = 1.2 for 30
                // ticks.
                float s = (float) (Math.min(1.6, power / 3.5) * (1.0 - dist / shakeRange));
                startShake(s, 30);
            }
        }
    }

    /**
     * Splash effects sit at fixed sizes that do not depend on the payload's vec.
     */
    private static void splash(ClientLevel level, DartFxPayload fx) {
        Vec3 at = fx.pos();
        RandomSource r = level.getRandom();
        // Cloud steam over the water, splash crown, bubbles.
        for (int i = 0; i < 40; i++) {
            far(level, ParticleTypes.CLOUD, at.x + (r.nextDouble() - 0.5) * 2.0, at.y + 0.5 + r.nextDouble(),
                    at.z + (r.nextDouble() - 0.5) * 2.0, (r.nextDouble() - 0.5) * 0.1,
                    0.1 + r.nextDouble() * 0.15, (r.nextDouble() - 0.5) * 0.1);
        }
        for (int i = 0; i < 50; i++) {
            Vec3 v = randomDir(r).scale(0.3);
            far(level, ParticleTypes.SPLASH, at.x, at.y + 0.5, at.z, v.x, Math.abs(v.y) + 0.4, v.z);
        }
        for (int i = 0; i < 20; i++) {
            // Bubbles spawn half a block to one and a half blocks below the splash point and rise.
            far(level, ParticleTypes.BUBBLE, at.x + (r.nextDouble() - 0.5), at.y - 0.5 - r.nextDouble(),
                    at.z + (r.nextDouble() - 0.5), 0, 0.1, 0);
        }
    }

    /**
     * A uniform random unit direction, built from a uniform height z in [-1,1] and a uniform angle
     * around the vertical axis.
     */
    private static Vec3 randomDir(RandomSource r) {
        double a = r.nextDouble() * Mth.TWO_PI;
        double z = r.nextDouble() * 2.0 - 1.0;
        double s = Math.sqrt(1.0 - z * z);
        return new Vec3(Math.cos(a) * s, z, Math.sin(a) * s);
    }

    private static void tickLights() {
        synchronized (LIGHTS) {
            Iterator<Light> it = LIGHTS.iterator();
            while (it.hasNext()) {
                Light l = it.next();
                // Level 15 at age 0, falling by one per tick. At 0 the light is removed from the
                // compat layer and from the list.
                int level = 15 - l.age;
                if (level <= 0) {
                    FwipCompat.removeDynamicLight(l);
                    it.remove();
                } else {
                    FwipCompat.dynamicLight(l, l.at, level);
                    l.age++;
                }
            }
        }
    }

    // ---- camera shake: keep the stronger of overlapping shakes -------------------------------------

    static void startShake(float strength, int ticks) {
        // Ignored without a level or when strength is 0.01 or less.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || strength <= 0.01f) return;
        // The current shake is compared at the start of this tick. A 1.0 shake 10 of 30 ticks in
        // is worth 1*(2/3)^2 ≈ 0.44, so a new 0.5 shake replaces it.
        if (shake(0f) > strength) return; // the stronger shake keeps playing
        shakeStart = level.getGameTime();
        // A floor of 1 keeps shake() from dividing by zero.
        shakeLength = Math.max(1, ticks);
        shakeStrength = strength;
    }

    static float shake(float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || shakeStart == Long.MIN_VALUE) return 0f;
        // t is the fraction of the shake elapsed, including the partial tick. Outside [0,1) the
        // result is 0.
        float t = ((float) (level.getGameTime() - shakeStart) + pt) / shakeLength;
        if (t < 0f || t >= 1f) return 0f;
        // Halfway through, t = 0.5 leaves a quarter of the starting strength.
        return shakeStrength * (1f - t) * (1f - t); // quadratic decay
    }

    // ---- particle-setting gate ---------------------------------------------------------------------

    static void far(ClientLevel level, ParticleOptions p, double x, double y, double z,
                    double vx, double vy, double vz) {
        // All keeps every spawn, DECREASED drops about one in three, and MINIMAL keeps about one
        // in four.
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        RandomSource r = level.getRandom();
        if (status == ParticleStatus.MINIMAL && r.nextInt(4) != 0) return;
        if (status == ParticleStatus.DECREASED && r.nextInt(3) == 0) return;
        level.addParticle(p, true, true, x, y, z, vx, vy, vz);
    }
}
