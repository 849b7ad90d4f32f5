/*
 * Holds the particle types drawn around personal planets and the static helpers that spawn them
 * straight into the particle engine. Each provider record that captures sprites writes its sprite
 * set into a static field from its compact constructor, and fall() and splash() read those fields;
 * until the matching provider has been built, those helpers quietly spawn nothing. Fall and Crumb
 * hold their planet weakly. Fall removes itself once the planet is cleared or removed, and Crumb
 * then stops pulling and drifts out its life. Fall recomputes its world position from planet-local
 * coordinates every tick, so drops keep up with a moving planet.
 */
package com.milelor.fwip.client.absurd.planet;

import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Particles for personal planets.
 * <ul>
 *   <li><b>DUST</b> — slowly rising, drifting motes.</li>
 *   <li><b>RAIN</b> — drops falling toward the planet, leaving a splash where they end.</li>
 *   <li><b>SNOW</b> — flakes falling the same way with a sideways drift.</li>
 *   <li><b>SPARK</b> — a small fullbright star.</li>
 *   <li><b>SPLASH</b> — a short splash ring at a point.</li>
 *   <li><b>Block break</b> — crumbs of the block's own texture, pulled toward the
 *       planet centre.</li>
 * </ul>
 */
final class PlanetParticles {
    /**
     * Only static helpers and nested particle types live here; the class is never instantiated.
     */
    private PlanetParticles() {}

    /** Sprite sets kept from provider creation, used by particles spawned directly. */
    @Nullable private static SpriteSet rainSprites, snowSprites, splashSprites, starSprites;

    /** A slow mote that rises and wobbles sideways while it cycles through its frames. */
    static final class Dust extends SingleQuadParticle {
        /**
         * Kept so tick() can pick a new frame as the mote ages.
         */
        private final SpriteSet sprites;
        /**
         * Random offset for the sideways wobble, so neighbouring motes do not sway in step.
         */
        private final float phase;

        Dust(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Lives 34 to 53 ticks, since nextInt(20) yields 0..19.
            lifetime = 34 + r.nextInt(20);
            quadSize = 0.09f + r.nextFloat() * 0.06f;
            gravity = 0f;
            hasPhysics = false;
            this.xd = xd + (r.nextFloat() - 0.5f) * 0.004;
            // Vertical speed is at least 0.004 plus up to 0.006 more, so even a zero or downward
            // spawn velocity still makes the mote rise.
            this.yd = Math.max(0.004, yd) + r.nextFloat() * 0.006;
            this.zd = zd + (r.nextFloat() - 0.5f) * 0.004;
            phase = r.nextFloat() * Mth.TWO_PI;
            // SpriteSet.get(age, max) spreads 0..max across the set's sprites, so 0 of 5 is the
            // first frame.
            setSprite(sprites.get(0, 5));
        }

        @Override public void tick() {
            xo = x;
            yo = y;
            zo = z;
            // The check uses age before the increment, then removes the particle and skips
            // movement for that tick.
            if (age++ >= lifetime) {
                remove();
                return;
            }
            // Frame is age*6/lifetime clamped to 5; with lifetime 40 and age 20 that gives 120/40
            // = 3. Math.max guards a zero lifetime.
            setSprite(sprites.get(Math.min(5, age * 6 / Math.max(1, lifetime)), 5));
            // A sine and cosine wobble of at most 0.003 per tick is added on top of the steady
            // drift in x and z.
            x += xd + Mth.sin(age * 0.21f + phase) * 0.003;
            y += yd;
            z += zd + Mth.cos(age * 0.19f + phase) * 0.003;
            // The rise slows by 1.5% per tick; after 40 ticks about 0.55 of the starting speed
            // remains.
            yd *= 0.985;
        }

        @Override protected Layer getLayer() { return Layer.TRANSLUCENT; }
    }

    /**
     * Unlike the other providers, it keeps its sprites only in the record, so dust appears only
     * through the normal particle path.
     */
    record DustProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType o, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource r) {
            return new Dust(level, x, y, z, xd, yd, zd, sprites, r);
        }
    }

    /** A small star that flickers through its frames before fading out. */
    static final class Star extends SingleQuadParticle {
        /**
         * Frame order ramps up, flickers between frames 2 and 3, then ends on 4 and 5.
         */
        private static final int[] FRAMES = {0, 1, 2, 3, 2, 3, 2, 4, 5};
        private final SpriteSet sprites;

        Star(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Lives 20 to 35 ticks.
            lifetime = 20 + r.nextInt(16);
            quadSize = 0.10f + r.nextFloat() * 0.08f;
            gravity = 0f;
            hasPhysics = false;
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            setSprite(sprites.get(0, 5));
        }

        @Override public void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (age++ >= lifetime) {
                remove();
                return;
            }
            // The index is age*9/lifetime clamped to the last slot; with lifetime 27 and age 12
            // that is 108/27 = 4, so FRAMES[4] = 2 is shown.
            int f = FRAMES[Math.min(FRAMES.length - 1, age * FRAMES.length / Math.max(1, lifetime))];
            setSprite(sprites.get(f, 5));
            x += xd;
            y += yd;
            z += zd;
            // Velocity loses 10% per tick, so a star launched by splash() glides to a stop.
            xd *= 0.9;
            yd *= 0.9;
            zd *= 0.9;
        }

        /** Always drawn at full brightness. */
        @Override protected int getLightCoords(float a) { return 0xF000F0; }
        @Override protected Layer getLayer() { return Layer.TRANSLUCENT; }
    }

    record StarProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        /**
         * Publishes the sprites for splash(); sparks asked for before any StarProvider exists are
         * skipped.
         */
        StarProvider { starSprites = sprites; }
        @Override
        public @Nullable Particle createParticle(SimpleParticleType o, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource r) {
            return new Star(level, x, y, z, xd, yd, zd, sprites, r);
        }
    }

    /**
     * One falling drop or flake: moves along a fixed direction in planet-local space,
     * its distance {@code r} shrinking each tick, and follows the planet as it moves.
     */
    static final class Fall extends SingleQuadParticle {
        /**
         * A weak reference, so a lingering drop does not keep a discarded planet reachable; tick()
         * removes the drop once it is cleared.
         */
        private final WeakReference<PersonalPlanet> planet;
        private final SpriteSet sprites;
        /**
         * dx, dy, dz are a fixed planet-local direction; the position is that direction times r,
         * plus snow drift.
         */
        private final float dx, dy, dz, speed, wobble;
        private final boolean snow;
        /**
         * Distance along the direction, lowered by speed every tick.
         */
        private double r;

        Fall(ClientLevel level, PersonalPlanet p, float dx, float dy, float dz, double start,
                float speed, int life, boolean snow, SpriteSet sprites) {
            // Spawned at the origin only as a placeholder; place() below sets the real position.
            super(level, 0, 0, 0, sprites.first());
            this.planet = new WeakReference<>(p);
            this.sprites = sprites;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.r = start;
            this.speed = speed;
            this.snow = snow;
            lifetime = life;
            gravity = 0f;
            hasPhysics = false;
            float c = (float) p.cellSize();
            // sizes scale with the planet's cell size
            quadSize = snow ? c * (0.18f + random.nextFloat() * 0.10f) : c * (0.22f + random.nextFloat() * 0.06f);
            wobble = random.nextFloat() * Mth.TWO_PI;
            alpha = snow ? 0.95f : 0.75f;
            place(p);
            // Previous position is set equal to the placed one, so the first rendered frame does
            // not interpolate from the origin.
            xo = x;
            yo = y;
            zo = z;
            // Starts on one of four frames; get(i, 3) spreads 0..3 across the set.
            setSprite(sprites.get(random.nextInt(4), 3));
        }

        private void place(PersonalPlanet p) {
            double c = p.cellSize();
            double ox = 0, oz = 0;
            if (snow) {
                // snow drifts sideways by up to a quarter cell; rain falls straight
                ox = Mth.sin(age * 0.23f + wobble) * 0.25 * c;
                oz = Mth.cos(age * 0.19f + wobble) * 0.25 * c;
            }
            // Snow drift is added only to local x and z, never to y.
            Vec3 w = p.toWorld(dx * r + ox, dy * r, dz * r + oz);
            x = w.x;
            y = w.y;
            z = w.z;
        }

        @Override public void tick() {
            xo = x;
            yo = y;
            zo = z;
            PersonalPlanet p = planet.get();
            if (p == null || p.isRemoved()) {
                remove();
                return;
            }
            // On its final tick a rain drop spawns a splash at its last world position before
            // removal.
            if (age++ >= lifetime) {
                // rain leaves a splash ring where it ends
                if (!snow) splash(p, new Vec3(x, y, z), false);
                remove();
                return;
            }
            // Example: start 6 and speed 0.1 give r = 4 after 20 ticks.
            r -= speed;
            place(p);
            // Snow steps to the next of four frames every 4 ticks; rain keeps the frame chosen at
            // spawn.
            if (snow) setSprite(sprites.get((age / 4) % 4, 3));
        }

        @Override protected Layer getLayer() { return Layer.TRANSLUCENT; }
    }

    /**
     * Exists to publish rain sprites for fall(); spawning this type through the engine yields no
     * particle.
     */
    record RainProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        RainProvider { rainSprites = sprites; }
        @Override
        public @Nullable Particle createParticle(SimpleParticleType o, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource r) {
            return null; // drops are spawned through fall()
        }
    }

    /**
     * Same as RainProvider, for snow: it publishes sprites for fall() and never creates a particle
     * itself.
     */
    record SnowProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        SnowProvider { snowSprites = sprites; }
        @Override
        public @Nullable Particle createParticle(SimpleParticleType o, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource r) {
            return null;
        }
    }

    /** A short-lived splash ring. */
    static final class Splash extends SingleQuadParticle {
        private final SpriteSet sprites;

        Splash(ClientLevel level, double x, double y, double z, float size, SpriteSet sprites) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Lasts 5 ticks.
            lifetime = 5;
            quadSize = size;
            gravity = 0f;
            hasPhysics = false;
            alpha = 0.85f;
            setSprite(sprites.get(0, 3));
        }

        @Override public void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (age++ >= lifetime) {
                remove();
                return;
            }
            // Frame is age*4/5 clamped to 3: ages 1..5 give frames 0, 1, 2, 3, 3.
            setSprite(sprites.get(Math.min(3, age * 4 / lifetime), 3));
        }

        @Override protected Layer getLayer() { return Layer.TRANSLUCENT; }
    }

    record SplashProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        SplashProvider { splashSprites = sprites; }
        @Override
        public @Nullable Particle createParticle(SimpleParticleType o, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource r) {
            // Splashes made through the engine use a fixed size of 0.05, while splash() scales
            // them to 0.35 of the cell size.
            return new Splash(level, x, y, z, 0.05f, sprites);
        }
    }

    /** Launches one falling drop or flake, once its sprites are known. */
    static void fall(PersonalPlanet p, float dx, float dy, float dz, double start, float speed, int life, boolean snow) {
        // Returns without spawning when the sprite set has not been captured yet or the planet is
        // not in a client level.
        SpriteSet s = snow ? snowSprites : rainSprites;
        if (s == null || !(p.level() instanceof ClientLevel level)) return;
        Minecraft.getInstance().particleEngine.add(new Fall(level, p, dx, dy, dz, start, speed, life, snow, s));
    }

    /** One sparkle star at a point, or one splash ring. */
    static void splash(PersonalPlanet p, Vec3 at, boolean spark) {
        if (!(p.level() instanceof ClientLevel level)) return;
        float c = (float) p.cellSize();
        Minecraft mc = Minecraft.getInstance();
        if (spark) {
            if (starSprites == null) return;
            // Each velocity component is random within plus or minus 0.3 cells.
            Star star = new Star(level, at.x, at.y, at.z,
                    (level.getRandom().nextFloat() - 0.5f) * c * 0.6,
                    (level.getRandom().nextFloat() - 0.5f) * c * 0.6,
                    (level.getRandom().nextFloat() - 0.5f) * c * 0.6, starSprites, level.getRandom());
            // Enlarges the star to match the planet's scale; with a cell size of 0.25 the size is
            // multiplied by 1.5.
            star.scale(c * 6f);
            mc.particleEngine.add(star);
        } else {
            if (splashSprites == null) return;
            mc.particleEngine.add(new Splash(level, at.x, at.y, at.z, c * 0.35f, splashSprites));
        }
    }

    /** A block crumb pulled toward the planet centre. */
    static final class Crumb extends TerrainParticle {
        private final WeakReference<PersonalPlanet> planet;
        private final double g;

        Crumb(ClientLevel level, PersonalPlanet p, double x, double y, double z,
                double xd, double yd, double zd, BlockState state) {
            // Zero velocity goes to the superclass; the fields are assigned below so the given
            // velocity replaces whatever the superclass set.
            super(level, x, y, z, 0.0, 0.0, 0.0, state);
            this.planet = new WeakReference<>(p);
            float c = (float) p.cellSize();
            quadSize *= c; // scaled to the planet's cell size
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            gravity = 0f; // replaced by the pull toward the planet centre
            hasPhysics = false;
            // pull toward the planet centre per tick
            g = 0.04 * c;
            // Lives 8 to 15 ticks.
            lifetime = 8 + random.nextInt(8);
        }

        @Override public void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (age++ >= lifetime) {
                remove();
                return;
            }
            PersonalPlanet p = planet.get();
            if (p != null && !p.isRemoved()) {
                // Unit vector toward the centre times g; the length check skips the pull when the
                // crumb sits on the centre, avoiding a division by zero.
                double ex = p.centerX() - x, ey = p.centerY() - y, ez = p.centerZ() - z;
                double l = Math.sqrt(ex * ex + ey * ey + ez * ez);
                if (l > 1e-9) {
                    xd += ex / l * g;
                    yd += ey / l * g;
                    zd += ez / l * g;
                }
            }
            x += xd;
            y += yd;
            z += zd;
            // With a steady pull g and 0.9 damping, speed settles near 9g; for a cell size of 1
            // that is 0.36 blocks per tick.
            xd *= 0.9;
            yd *= 0.9;
            zd *= 0.9;
        }
    }

    /**
     * A few crumbs of the block's own material thrown off a point on the planet's surface.
     */
    static void crumbs(PersonalPlanet p, BlockState state, Vec3 at, int n) {
        // No crumbs for air or outside a client level.
        if (!(p.level() instanceof ClientLevel level) || state.isAir()) return;
        double c = p.cellSize();
        Minecraft mc = Minecraft.getInstance();
        Vec3 out = at.subtract(p.center());
        double l = out.length();
        Vec3 up = l > 1e-9 ? out.scale(1.0 / l) : new Vec3(0, 1, 0); // away from the planet centre
        for (int i = 0; i < n; i++) {
            // small random scatter
            double sx = (level.getRandom().nextDouble() - 0.5) * c * 0.15;
            double sy = (level.getRandom().nextDouble() - 0.5) * c * 0.15;
            double sz = (level.getRandom().nextDouble() - 0.5) * c * 0.15;
            // plus a pop outward from the planet centre
            double pop = c * (0.04 + level.getRandom().nextDouble() * 0.06);
            // Spawn points scatter up to 0.4 cells from the hit point, while the launch velocity
            // gets a smaller scatter of at most 0.075 cells plus an outward pop of 0.04 to 0.1
            // cells.
            mc.particleEngine.add(new Crumb(level, p,
                    at.x + (level.getRandom().nextDouble() - 0.5) * c * 0.8,
                    at.y + (level.getRandom().nextDouble() - 0.5) * c * 0.8,
                    at.z + (level.getRandom().nextDouble() - 0.5) * c * 0.8,
                    sx + up.x * pop, sy + up.y * pop, sz + up.z * pop, state));
        }
    }
}
