/*
 * Draws one camera-facing textured particle whose motion, lifetime, sprite animation, fade,
 * grow-in and lighting are all read from an immutable Style. Provider is the factory that pairs a
 * sprite set with a Style. The constructor seeds the velocity, the physics flags, a randomized
 * lifetime and size, and the first sprite. Each tick then adds the style's rise to vertical speed,
 * advances the sprite and recomputes alpha. The render-time size and light are read from the same
 * Style.
 */
package com.milelor.fwip.client.body1;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * One parameterized particle class for the body1 particle types. Styles combine:
 *
 *   - jitter: per-particle lifetime varies by +0..jitter ticks.
 *   - gravity / friction / physics: the vanilla particle motion controls.
 *   - loopTicks/frames: with loopTicks &gt; 0 the sprite cycles one frame every
 *     loopTicks ticks from a random start frame; otherwise it follows age.
 *   - growIn/fadeOut: scale up over the first 3 ticks; fade out over the
 *     last third of life.
 *   - glow: full-bright light coords.
 */
public class Body1Particle extends SingleQuadParticle {

    /**
     * The lifetime is in ticks before jitter is added. The frames count only matters for looping
     * styles, where it is the modulus for the frame counter. The rise is added to yd on every tick
     * after vanilla motion.
     */
    public record Style(int frames, int lifetime, int jitter, float gravity, float friction,
                        float size, float rise, int loopTicks, boolean glow,
                        boolean fadeOut, boolean growIn, boolean physics) {
    }

    /**
     * The lifetime is 26 plus 0..6, so each particle lives 26 to 32 ticks.
     */
    public static final Style HUSH = new Style(4, 26, 6, 0.0f, 0.96f, 0.17f, 0.012f, 0, false, true, true, false);
    // DUD: jitter 5 gives 14-19 ticks of life.
    public static final Style DUD = new Style(6, 14, 5, -0.02f, 0.86f, 0.16f, 0.01f, 0, false, true, true, false);
    /**
     * The lifetime is 9 to 13 ticks; with 9 ticks, alpha drops below 1 from age 7 (left 2/9, alpha
     * 0.67).
     */
    public static final Style THORN = new Style(4, 9, 4, 0.5f, 0.9f, 0.12f, 0.0f, 0, false, true, false, true);
    public static final Style HEART = new Style(4, 20, 4, 0.0f, 0.9f, 0.14f, 0.018f, 0, false, true, true, false);
    // THREAD_FALLING is THREAD with gravity, physics and a fade.
    public static final Style THREAD = new Style(4, 4, 1, 0.0f, 1.0f, 0.075f, 0.0f, 1, true, false, false, false);
    /**
     * loopTicks 1 makes age % 1 always 0, so the sprite advances every tick.
     */
    public static final Style THREAD_FALLING = new Style(4, 18, 6, 0.9f, 0.92f, 0.075f, 0.0f, 1, true, true, false, true);
    // COIN: per-coin lifetimes (24 +0..10) stagger the scatter.
    public static final Style COIN = new Style(6, 24, 10, 1.0f, 0.96f, 0.12f, 0.0f, 2, true, true, false, true);
    public static final Style SPRAY = new Style(4, 12, 6, 0.55f, 0.94f, 0.09f, 0.0f, 0, false, true, false, true);
    /**
     * loopTicks 2 changes the frame only on even ages.
     */
    public static final Style SPARK = new Style(6, 16, 6, 0.08f, 0.92f, 0.11f, 0.0f, 2, true, true, true, false);
    // LEECH: steered by LeechClient.
    public static final Style LEECH = new Style(4, 40, 0, 0.0f, 1.0f, 0.07f, 0.0f, 2, true, false, false, false);

    protected final SpriteSet sprites;
    protected final Style style;
    /**
     * The frame counter is never reset and only grows; showFrame wraps it with a modulo.
     */
    private int frame;

    public Body1Particle(ClientLevel level, double x, double y, double z,
                         double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites, Style style) {
        // The first sprite is a placeholder until the branch below picks the real frame.
        super(level, x, y, z, sprites.first());
        this.sprites = sprites;
        this.style = style;
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        this.gravity = style.gravity();
        this.friction = style.friction();
        this.hasPhysics = style.physics();
        // nextInt(jitter + 1) yields 0..jitter inclusive, so a jitter of 0 adds nothing and skips
        // the random call.
        this.lifetime = style.lifetime() + (style.jitter() > 0 ? this.random.nextInt(style.jitter() + 1) : 0);
        // The size varies from 0.85 to 1.15 times the style size.
        this.quadSize = style.size() * (0.85f + this.random.nextFloat() * 0.3f);
        if (style.loopTicks() > 0) {
            // A random start frame keeps particles spawned together from animating in step.
            // Math.max keeps nextInt from getting 0 when frames is 0.
            this.frame = this.random.nextInt(Math.max(1, style.frames()));
            showFrame();
        } else {
            this.setSpriteFromAge(sprites);
        }
    }

    private void showFrame() {
        int n = Math.max(1, style.frames());
        // Passing n - 1 as the range lets frame % n, from 0 to n - 1, span the set end to end.
        // Math.max avoids a zero range when n is 1.
        setSprite(sprites.get(frame % n, Math.max(1, n - 1)));
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick can remove the particle at the end of its life; returning keeps a dead
        // particle from being updated.
        if (this.removed) {
            return;
        }
        this.yd += style.rise();
        if (style.loopTicks() > 0) {
            // For example, with loopTicks 2 the frame moves at ages 2, 4, 6 and so on.
            if (this.age % style.loopTicks() == 0) {
                frame++;
                showFrame();
            }
        } else {
            this.setSpriteFromAge(sprites);
        }
        if (style.fadeOut()) {
            // Alpha stays 1 until the last third of life. With a lifetime of 12 at age 10, left is
            // 2/12 and alpha is 0.5. Math.max guards against a lifetime of 0.
            float left = (float) (this.lifetime - this.age) / Math.max(1, this.lifetime);
            this.setAlpha(Mth.clamp(left * 3.0f, 0.0f, 1.0f));
        }
    }

    public float getQuadSize(float partialTickTime) {
        if (!style.growIn()) {
            return this.quadSize;
        }
        // Size ramps linearly over 3 ticks; at age 0 with partial tick 0.5 it is 1/6 of full size,
        // and full size from age 3 on.
        return this.quadSize * Mth.clamp((this.age + partialTickTime) / 3.0f, 0.0f, 1.0f);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Glow styles render at full brightness.
        return style.glow() ? 0xF000F0 : super.getLightCoords(partialTick);
    }

    /**
     * The translucent layer is what lets the fade alpha show.
     */
    public SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    public record Provider(SpriteSet sprites, Style style) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                 double x, double y, double z,
                                                 double xSpeed, double ySpeed, double zSpeed, RandomSource random) {
            // The particle type and passed random are unused; the particle draws from its own
            // random.
            return new Body1Particle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.style);
        }
    }
}
