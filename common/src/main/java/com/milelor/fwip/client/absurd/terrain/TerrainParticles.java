/*
 * Builds the client-side providers for a set of sprite-animated particles and defines how each one
 * moves, sizes, fades and picks its frame. Every factory wraps a SpriteSet and a constructor
 * reference in the shared Provider record, which passes the engine's spawn call on to that
 * constructor and drops the options argument. On each tick a particle chooses its frame with
 * sprites.get(i, 3), where i runs from 0 to 3 and 3 selects the last sprite. Most classes turn
 * physics off and move themselves by hand. Spark, Sweat, Splat and Dust instead call the base tick
 * for gravity, friction and collision, then adjust the result.
 */
package com.milelor.fwip.client.absurd.terrain;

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
 * Sprite-animated particles: each one picks its own frame with {@code setSprite} as it ages and,
 * where needed, drives its alpha directly.
 */
final class TerrainParticles {
  private TerrainParticles() {
  }

  /**
   * Matches the constructor signature shared by every particle below, so each one can be passed as
   * Klass::new; the sprite set comes from the Provider, not from the spawn call.
   */
  private interface Factory {
    Particle make(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random);
  }

  /**
   * Adapts a Factory to the engine's provider interface; the SimpleParticleType options carry no
   * data, so only position, speed and the random source reach the particle.
   */
  private record Provider(SpriteSet sprites, Factory factory) implements ParticleProvider<SimpleParticleType> {
    @Override
    public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
      return this.factory.make(level, x, y, z, xd, yd, zd, this.sprites, random);
    }
  }

  /**
   * Each factory binds the given sprite set to one particle constructor; the Provider keeps the
   * set and hands it to every particle it makes, which then picks frames from it on each tick.
   */
  static ParticleProvider<SimpleParticleType> sweat(SpriteSet s) {
    return new Provider(s, Sweat::new);
  }

  static ParticleProvider<SimpleParticleType> steam(SpriteSet s) {
    return new Provider(s, Steam::new);
  }

  static ParticleProvider<SimpleParticleType> dominoPuff(SpriteSet s) {
    return new Provider(s, Puff::new);
  }

  static ParticleProvider<SimpleParticleType> splat(SpriteSet s) {
    return new Provider(s, Splat::new);
  }

  static ParticleProvider<SimpleParticleType> dust(SpriteSet s) {
    return new Provider(s, Dust::new);
  }

  static ParticleProvider<SimpleParticleType> twinkle(SpriteSet s) {
    return new Provider(s, Twinkle::new);
  }

  static ParticleProvider<SimpleParticleType> stardust(SpriteSet s) {
    return new Provider(s, Stardust::new);
  }

  static ParticleProvider<SimpleParticleType> daze(SpriteSet s) {
    return new Provider(s, Daze::new);
  }

  static ParticleProvider<SimpleParticleType> spark(SpriteSet s) {
    return new Provider(s, Spark::new);
  }

  static ParticleProvider<SimpleParticleType> impactFlash(SpriteSet s) {
    return new Provider(s, Flash::new);
  }

  static ParticleProvider<SimpleParticleType> swordEmber(SpriteSet s) {
    return new Provider(s, SwordEmber::new);
  }

  static ParticleProvider<SimpleParticleType> swordSpark(SpriteSet s) {
    return new Provider(s, SwordSpark::new);
  }

  static ParticleProvider<SimpleParticleType> swordMote(SpriteSet s) {
    return new Provider(s, SwordMote::new);
  }

  /**
   * Glowing ember that sinks with a slight sway, cycling its first three frames and switching to
   * the last one while it fades near the end of its life.
   */
  static final class SwordEmber extends SingleQuadParticle {
    private final SpriteSet sprites;
    /**
     * Step length of the circular drift added to position each tick, from 0.015 to 0.035.
     */
    private final float sway;
    private final float phase;

    SwordEmber(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      this.xd = xd;
      // Pushes the spawn speed down by 0.02 to 0.05 so the ember sinks from its first tick.
      this.yd = yd - 0.02 - r.nextDouble() * 0.03;
      this.zd = zd;
      // Lasts 50 to 89 ticks; every age fraction below divides by this.
      this.lifetime = 50 + r.nextInt(40);
      this.quadSize = 0.22F + r.nextFloat() * 0.2F;
      this.hasPhysics = false;
      this.sway = 0.015F + r.nextFloat() * 0.02F;
      this.phase = r.nextFloat() * Mth.TWO_PI;
      // Starts on a random one of the first three frames; the last frame is kept for the fade-out.
      this.setSprite(sprites.get(r.nextInt(3), 3));
    }

    @Override
    public void tick() {
      // Saving the old position before moving lets the renderer interpolate between ticks; without
      // it the ember would jump once per tick.
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      // The post-increment compares the old age, so the last live tick runs with age equal to
      // lifetime and p equal to 1.0, and removal happens on the tick after.
      if (this.age++ >= this.lifetime) {
        this.remove();
        return;
      }
      float p = (float) this.age / this.lifetime;
      // Until 82% of its life the frame steps every 4 ticks through 0, 1, 2; for example, age 13
      // gives 13 / 4 = 3 and 3 % 3 = 0.
      this.setSprite(this.sprites.get(p > 0.82F ? 3 : (this.age / 4) % 3, 3));
      // The angle advances 0.12 rad per tick and its cosine and sine are added to position rather
      // than speed, so the sway traces a circle of radius about sway / 0.12 (0.125 to 0.29 blocks)
      // instead of carrying the ember away.
      float a = this.phase + this.age * 0.12F;
      this.x += this.xd + Mth.cos(a) * this.sway;
      this.y += this.yd;
      this.z += this.zd + Mth.sin(a) * this.sway;
      this.xd *= 0.98;
      this.zd *= 0.98;
      // Vertical speed loses 1% and gains 0.0006 downward each tick, a gravity of its own since
      // physics is off; fall speed levels out near 0.0006 / 0.01 = 0.06 per tick.
      this.yd = this.yd * 0.99 - 0.0006;
      // Fades in over the first 10% and out over the last 25%. With lifetime 80, age 4 gives p
      // 0.05 and alpha 0.5, and age 70 gives p 0.875 and alpha 0.5.
      this.alpha = p < 0.1F ? p / 0.1F : (p > 0.75F ? Math.max(0.0F, 1.0F - (p - 0.75F) / 0.25F) : 1.0F);
    }

    @Override
    public int getLightCoords(float partialTick) {
      // Packed light with block and sky light both at 15, so the ember draws at full brightness
      // whatever its surroundings.
      return 0xF000F0;
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Fullbright spark that flies straight, slows down by friction and runs through the four frames.
   */
  static final class SwordSpark extends SingleQuadParticle {
    private final SpriteSet sprites;

    SwordSpark(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      this.xd = xd;
      this.yd = yd;
      this.zd = zd;
      // Lasts only 8 to 15 ticks.
      this.lifetime = 8 + r.nextInt(8);
      this.quadSize = 0.16F + r.nextFloat() * 0.18F;
      this.hasPhysics = false;
      // Only the hand-written tick below reads this field, because the base tick is never called.
      this.friction = 0.86F;
      this.setSprite(sprites.get(0, 3));
    }

    @Override
    public void tick() {
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      if (this.age++ >= this.lifetime) {
        this.remove();
        return;
      }
      float p = (float) this.age / this.lifetime;
      // Each threshold is exclusive. With lifetime 8, age 1 shows frame 0, ages 2-3 frame 1, ages
      // 4-5 frame 2 and ages 6-8 frame 3.
      this.setSprite(this.sprites.get(frame(p, 0.25F, 0.5F, 0.75F), 3));
      // Moves before damping, so the first step uses the full spawn speed; damping by 0.86 per
      // tick limits total travel to about 1 / 0.14, roughly 7 times the starting speed.
      this.x += this.xd;
      this.y += this.yd;
      this.z += this.zd;
      this.xd *= this.friction;
      this.yd *= this.friction;
      this.zd *= this.friction;
    }

    @Override
    public int getLightCoords(float partialTick) {
      return 0xF000F0;
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Glowing mote that rises, swells to full size early in its life and fades out afterwards.
   */
  static final class SwordMote extends SingleQuadParticle {
    private final SpriteSet sprites;
    private final float base;

    SwordMote(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      this.xd = xd;
      // Adds 0.02 to 0.05 upward to the spawn speed, so motes rise.
      this.yd = yd + 0.02 + r.nextDouble() * 0.03;
      this.zd = zd;
      this.lifetime = 40 + r.nextInt(40);
      this.base = 0.18F + r.nextFloat() * 0.25F;
      // Starts at 40% of base, the same value the swell formula gives at p = 0.
      this.quadSize = this.base * 0.4F;
      this.hasPhysics = false;
      this.setSprite(sprites.get(0, 3));
    }

    @Override
    public void tick() {
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      if (this.age++ >= this.lifetime) {
        this.remove();
        return;
      }
      // In the size formula p * 1.6 is clamped at 1, so full size arrives at p = 0.625; at p =
      // 0.3125 the sine term is 0.707 and the size is 0.82 of base. In the alpha formula the clamp
      // holds 1.0 from p 0.15 to 0.55, then falls linearly to 0 at p 1; p 0.775 gives 0.5.
      float p = (float) this.age / this.lifetime;
      this.setSprite(this.sprites.get(frame(p, 0.3F, 0.6F, 0.85F), 3));
      // Swell from 40% to full size over the first part of its life.
      this.quadSize = this.base * (0.4F + 0.6F * Mth.sin(Mth.clamp(p * 1.6F, 0.0F, 1.0F) * Mth.HALF_PI));
      // Quick fade-in, then a fade-out over the later part of its life.
      this.alpha = p < 0.15F ? p / 0.15F : Mth.clamp(1.0F - (p - 0.55F) / 0.45F, 0.0F, 1.0F);
      this.x += this.xd;
      this.y += this.yd;
      this.z += this.zd;
      // Horizontal drift loses 4% and the rise 1.5% per tick; with no gravity the mote keeps
      // climbing slowly until it expires.
      this.xd *= 0.96;
      this.zd *= 0.96;
      this.yd *= 0.985;
    }

    @Override
    public int getLightCoords(float partialTick) {
      return 0xF000F0;
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Fullbright spark under gravity and collision that runs through its frames and skids to a halt
   * once it lands.
   */
  static final class Spark extends SingleQuadParticle {
    private final SpriteSet sprites;

    Spark(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      this.xd = xd;
      this.yd = yd;
      this.zd = zd;
      // The base tick applies gravity, friction and collision, and this class calls it first.
      this.gravity = 0.5F;
      this.friction = 0.94F;
      this.lifetime = 16 + r.nextInt(16);
      this.quadSize = 0.08F + r.nextFloat() * 0.07F;
      this.hasPhysics = true;
      this.setSprite(sprites.get(0, 3));
    }

    @Override
    public void tick() {
      // The base tick ages, moves and may remove the particle; returning once it is removed avoids
      // choosing a frame for a particle that is gone.
      super.tick();
      if (this.removed) {
        return;
      }
      // The base tick has already raised the age, so p reflects the step just taken.
      float p = (float) this.age / this.lifetime;
      this.setSprite(this.sprites.get(frame(p, 0.2F, 0.5F, 0.8F), 3));
      // Extra ground drag once landed.
      if (this.onGround) {
        // Halving on top of the base friction on every landed tick leaves 0.47 of the speed after
        // one tick, so a landed spark skids to a stop within a few ticks.
        this.xd *= 0.5;
        this.zd *= 0.5;
      }
    }

    @Override
    public int getLightCoords(float partialTick) {
      return 0xF000F0;
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Stationary impact flash with a random roll; the x speed argument carries its size (at least
   * 0.5). It grows quickly and fades out over the last part of its life.
   */
  static final class Flash extends SingleQuadParticle {
    private final SpriteSet sprites;
    private final float size;

    Flash(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      // Clamped to at least 0.5 so a zero or negative argument still gives a visible flash; the
      // speeds are then zeroed so it stays in place.
      this.size = (float) Math.max(0.5, xd);
      this.xd = 0.0;
      this.yd = 0.0;
      this.zd = 0.0;
      this.lifetime = 10;
      this.quadSize = this.size * 0.6F;
      this.hasPhysics = false;
      this.roll = r.nextFloat() * Mth.TWO_PI;
      // Keeping oRoll equal to roll, here and on every tick, holds the angle fixed with no
      // interpolated spin.
      this.oRoll = this.roll;
      this.setSprite(sprites.get(0, 3));
    }

    @Override
    public void tick() {
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      this.oRoll = this.roll;
      if (this.age++ >= this.lifetime) {
        this.remove();
        return;
      }
      float p = (float) this.age / this.lifetime;
      // With the fixed lifetime of 10, age 1 shows frame 0, ages 2-3 frame 1, ages 4-6 frame 2 and
      // ages 7-10 frame 3.
      this.setSprite(this.sprites.get(frame(p, 0.15F, 0.4F, 0.7F), 3));
      // Grows from 0.6 to 1.5 times size, and the square root puts most of the growth early; p
      // 0.25 gives 0.6 + 0.45 = 1.05.
      this.quadSize = this.size * (0.6F + 0.9F * Mth.sqrt(p));
      // Opaque until p 0.6, then fades linearly to 0 at p 1.0; p 0.8 gives 0.5.
      this.alpha = p < 0.6F ? 1.0F : 1.0F - (p - 0.6F) / 0.4F;
    }

    @Override
    public int getLightCoords(float partialTick) {
      return 0xF000F0;
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /** Maps 0..1 age progress onto one of four frames. */
  private static int frame(float p, float a, float b, float c) {
    // Thresholds must be ascending or later frames are skipped. Each threshold is exclusive, so p
    // equal to one already takes the next frame; p 0.5 with 0.2, 0.5, 0.8 gives frame 2.
    return p < a ? 0 : (p < b ? 1 : (p < c ? 2 : 3));
  }

  /**
   * A droplet that hops up, falls under gravity and pools briefly on landing. Uses the engine
   * gravity/collision; the sprite follows the droplet's vertical speed.
   */
  static final class Sweat extends SingleQuadParticle {
    private final SpriteSet sprites;

    Sweat(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      // Picks a random horizontal direction and adds a fixed 0.08 push along it, so droplets
      // spread evenly around the spawn point.
      double a = r.nextDouble() * Math.PI * 2.0;
      this.xd = xd + Math.cos(a) * 0.08;
      // Adds an upward hop of 0.12 to 0.18 to the given speed; full gravity of 1.0 pulls it back.
      this.yd = yd + 0.12 + r.nextDouble() * 0.06;
      this.zd = zd + Math.sin(a) * 0.08;
      this.gravity = 1.0F;
      this.friction = 0.96F;
      this.lifetime = 14 + r.nextInt(8);
      this.quadSize = 0.07F + r.nextFloat() * 0.03F;
      // Gives the droplet a 0.03-block collision box, which the base tick's collision uses.
      this.setSize(0.03F, 0.03F);
      this.setSprite(sprites.get(0, 3));
    }

    @Override
    public void tick() {
      // The base tick moves the droplet, applies gravity and sets onGround, which the branch below
      // reads.
      super.tick();
      if (this.removed) {
        return;
      }
      if (this.onGround) {
        this.setSprite(this.sprites.get(3, 3));
        // Pool briefly, then expire.
        if (this.lifetime - this.age > 3) {
          // Only ever moves age forward, so repeated landed ticks don't extend life; the droplet
          // expires a few ticks after it first lands.
          this.age = this.lifetime - 3;
        }
        return;
      }
      // The frame follows vertical speed: above 0.02 gives frame 0, down to -0.1 gives frame 1,
      // and faster falls give frame 2; yd -0.05 gives frame 1.
      this.setSprite(this.sprites.get(this.yd > 0.02 ? 0 : (this.yd > -0.1 ? 1 : 2), 3));
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Short puff of vapor that rises, slows and grows slightly while it runs through its frames.
   */
  static final class Steam extends SingleQuadParticle {
    private final SpriteSet sprites;

    Steam(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      this.xd = xd + (r.nextDouble() - 0.5) * 0.02;
      // Vertical speed ignores the yd argument and is always 0.03 to 0.06 upward; only x and z
      // keep the spawn speed, plus a jitter of up to ±0.01.
      this.yd = 0.03 + r.nextDouble() * 0.03;
      this.zd = zd + (r.nextDouble() - 0.5) * 0.02;
      this.lifetime = 10 + r.nextInt(8);
      this.quadSize = 0.12F + r.nextFloat() * 0.06F;
      this.hasPhysics = false;
      this.setSprite(sprites.get(0, 3));
    }

    @Override
    public void tick() {
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      if (this.age++ >= this.lifetime) {
        this.remove();
        return;
      }
      float p = (float) this.age / this.lifetime;
      this.setSprite(this.sprites.get(frame(p, 0.2F, 0.5F, 0.8F), 3));
      // Grows 3% per tick, about 1.65 times its starting size after 17 ticks, its longest
      // lifetime.
      this.quadSize *= 1.03F;
      // Damping runs before moving here, so even the first step is already slowed.
      this.xd *= 0.9;
      this.zd *= 0.9;
      this.yd *= 0.93;
      this.x += this.xd;
      this.y += this.yd;
      this.z += this.zd;
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Cloud puff that spreads outward, rises slightly and slows down while it runs through its
   * frames. Movement is hand-driven, without gravity.
   */
  static final class Puff extends SingleQuadParticle {
    private final SpriteSet sprites;

    Puff(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      // A random direction with a fixed 0.06 outward push spreads puffs in a ring; the yd argument
      // is replaced by a small rise of 0.01 to 0.03.
      double a = r.nextDouble() * Math.PI * 2.0;
      this.xd = xd + Math.cos(a) * 0.06;
      this.yd = 0.01 + r.nextDouble() * 0.02;
      this.zd = zd + Math.sin(a) * 0.06;
      this.lifetime = 16 + r.nextInt(10);
      this.quadSize = 0.2F + r.nextFloat() * 0.12F;
      this.hasPhysics = false;
      this.setSprite(sprites.get(0, 3));
    }

    @Override
    public void tick() {
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      if (this.age++ >= this.lifetime) {
        this.remove();
        return;
      }
      float p = (float) this.age / this.lifetime;
      this.setSprite(this.sprites.get(frame(p, 0.15F, 0.45F, 0.75F), 3));
      // Grows 1.5% per tick while horizontal speed loses 14% and the rise 10%; after 16 ticks only
      // about 9% of the spread speed is left.
      this.quadSize *= 1.015F;
      this.xd *= 0.86;
      this.zd *= 0.86;
      this.yd *= 0.9;
      this.x += this.xd;
      this.y += this.yd;
      this.z += this.zd;
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Blob that arcs under gravity, bounces once on its first landing, then lies on the ground for a
   * few ticks before expiring. The frame tracks the stage: flight, bounce, landed, spent.
   */
  static final class Splat extends SingleQuadParticle {
    private final SpriteSet sprites;
    /**
     * Age at the first landing, or -1 until the blob has landed; it makes the bounce happen only
     * once.
     */
    private int landed = -1;

    Splat(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      this.xd = xd + (r.nextDouble() - 0.5) * 0.1;
      // Adds an upward kick of 0.10 to 0.22 and up to ±0.05 horizontal jitter to the given speed.
      this.yd = yd + 0.10 + r.nextDouble() * 0.12;
      this.zd = zd + (r.nextDouble() - 0.5) * 0.1;
      this.gravity = 0.9F;
      this.friction = 0.95F;
      this.lifetime = 24 + r.nextInt(10);
      this.quadSize = 0.08F + r.nextFloat() * 0.05F;
      this.setSize(0.05F, 0.05F);
      this.setSprite(this.sprites.get(0, 3));
    }

    @Override
    public void tick() {
      super.tick();
      if (this.removed) {
        return;
      }
      if (this.onGround) {
        if (this.landed < 0) {
          this.landed = this.age;
          // Bounce once on the first landing.
          this.yd = 0.12;
          this.onGround = false;
          // No branch updates the sprite while the blob is airborne after the bounce, so frame 1
          // stays until it lands again.
          this.setSprite(this.sprites.get(1, 3));
        } else {
          // Counts from the first landing, bounce time included: under 6 ticks gives frame 2,
          // later ticks frame 3.
          this.setSprite(this.sprites.get(this.age - this.landed < 6 ? 2 : 3, 3));
          // Linger a few more ticks, then expire.
          if (this.lifetime - this.age > 8) {
            // Only ever moves age forward, so the life left after a later landing is at most about
            // 8 ticks.
            this.age = this.lifetime - 8;
          }
        }
      }
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Small dust kick-up under light gravity that runs through its frames over its lifetime.
   */
  static final class Dust extends SingleQuadParticle {
    private final SpriteSet sprites;

    Dust(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      this.xd = xd + (r.nextDouble() - 0.5) * 0.06;
      this.yd = yd + 0.04 + r.nextDouble() * 0.05;
      this.zd = zd + (r.nextDouble() - 0.5) * 0.06;
      // The base tick applies light gravity of 0.4 and friction of 0.9, so the dust settles
      // gently.
      this.gravity = 0.4F;
      this.friction = 0.9F;
      this.lifetime = 16 + r.nextInt(10);
      this.quadSize = 0.1F + r.nextFloat() * 0.08F;
      this.setSize(0.05F, 0.05F);
      this.setSprite(this.sprites.get(0, 3));
    }

    @Override
    public void tick() {
      super.tick();
      if (this.removed) {
        return;
      }
      // Frames advance by age fraction alone, whether or not the dust has landed.
      float p = (float) this.age / this.lifetime;
      this.setSprite(this.sprites.get(frame(p, 0.2F, 0.5F, 0.8F), 3));
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Fullbright twinkle that spins slowly, pulses in size and steps its frames forward and back
   * over its lifetime.
   */
  static final class Twinkle extends SingleQuadParticle {
    private final SpriteSet sprites;
    private final float size;

    Twinkle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      // Keep only a fraction of the spawn speed.
      this.xd = xd * 0.3;
      this.yd = yd * 0.3;
      this.zd = zd * 0.3;
      this.lifetime = 12 + r.nextInt(10);
      this.size = 0.1F + r.nextFloat() * 0.1F;
      this.quadSize = this.size;
      this.hasPhysics = false;
      // A small random starting roll of up to 0.5 rad, with oRoll matched so interpolation begins
      // from that angle.
      this.roll = r.nextFloat() * 0.5F;
      this.oRoll = this.roll;
      this.setSprite(this.sprites.get(0, 3));
    }

    @Override
    public void tick() {
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      // Saving the old roll before adding 0.05 lets the renderer interpolate the spin between
      // ticks.
      this.oRoll = this.roll;
      if (this.age++ >= this.lifetime) {
        this.remove();
        return;
      }
      // p runs from 1/lifetime to 1.0; the size term below peaks at p 0.5, where the sine is 1,
      // and returns toward 0.6 of size at p 1.
      float p = (float) this.age / this.lifetime;
      // Frames run 0, 1, 2, 1, 0 across the life; p 0.8 falls in the 0.7-0.9 band and shows frame
      // 1 again.
      this.setSprite(this.sprites.get(p < 0.2F ? 0 : (p < 0.4F ? 1 : (p < 0.7F ? 2 : (p < 0.9F ? 1 : 0))), 3));
      // Grow in, shrink away - classic sparkle pulse.
      this.quadSize = this.size * (0.6F + 0.4F * Mth.sin(p * Mth.PI));
      this.roll += 0.05F;
      this.x += this.xd;
      this.y += this.yd;
      this.z += this.zd;
      // All three axes lose 10% of their speed per tick, with no gravity.
      this.xd *= 0.9;
      this.yd *= 0.9;
      this.zd *= 0.9;
    }

    @Override
    public int getLightCoords(float partialTick) {
      return 0xF000F0;
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Slowly falling fullbright stardust that cycles three frames from a random offset and ends on
   * the last frame.
   */
  static final class Stardust extends SingleQuadParticle {
    private final SpriteSet sprites;
    private final int offset;

    Stardust(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      this.xd = xd + (r.nextDouble() - 0.5) * 0.02;
      // Drifts down 0.01 to 0.03 faster than the given speed.
      this.yd = yd - 0.01 - r.nextDouble() * 0.02;
      this.zd = zd + (r.nextDouble() - 0.5) * 0.02;
      this.lifetime = 30 + r.nextInt(30);
      this.quadSize = 0.04F + r.nextFloat() * 0.04F;
      this.hasPhysics = false;
      // Offset is 0 to 3. An offset of 3 shows the last frame at spawn, and once the cycle starts
      // it behaves like 0 because the cycle is taken modulo 3.
      this.offset = r.nextInt(4);
      this.setSprite(this.sprites.get(this.offset, 3));
    }

    @Override
    public void tick() {
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      if (this.age++ >= this.lifetime) {
        this.remove();
        return;
      }
      float p = (float) this.age / this.lifetime;
      // For the last 20% the final frame holds. Before that the frame steps every 3 ticks from the
      // offset; offset 2 at age 4 gives (2 + 1) % 3 = 0.
      int f = p > 0.8F ? 3 : (this.offset + this.age / 3) % 3;
      this.setSprite(this.sprites.get(f, 3));
      this.xd *= 0.97;
      this.zd *= 0.97;
      // Adds 0.001 downward after 3% damping each tick, so fall speed levels out near 0.001 /
      // 0.03, about 0.033 per tick.
      this.yd = this.yd * 0.97 - 0.001;
      this.x += this.xd;
      this.y += this.yd;
      this.z += this.zd;
    }

    @Override
    public int getLightCoords(float partialTick) {
      return 0xF000F0;
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }

  /**
   * Circles its spawn point on a small orbit with a slight bob, cycling through all four frames.
   */
  static final class Daze extends SingleQuadParticle {
    private final SpriteSet sprites;
    private final double cx;
    private final double cy;
    private final double cz;
    /**
     * A random starting angle, so several dazes spawned at one point spread around the same
     * centre.
     */
    private final float phase;

    Daze(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
      super(level, x, y, z, sprites.first());
      this.sprites = sprites;
      // Centre of the orbit; position is recomputed from it on every tick and never from speed.
      this.cx = x;
      this.cy = y;
      this.cz = z;
      this.phase = r.nextFloat() * Mth.TWO_PI;
      this.lifetime = 30;
      this.quadSize = 0.1F;
      this.hasPhysics = false;
      this.gravity = 0.0F;
      this.setSprite(this.sprites.get(0, 3));
      // Moves the particle from its spawn point onto the orbit at t 0; the speed arguments are
      // never used.
      this.place(0.0F);
    }

    private void place(float t) {
      // The angle advances 0.3 rad per tick, one lap in about 21 ticks, so a 30-tick life covers
      // about 1.4 laps; the ±0.04 bob repeats about every 10.5 ticks.
      float a = this.phase + t * 0.3F;
      // Sets the position from the centre each time rather than adding a step, so no drift builds
      // up.
      this.setPos(this.cx + Mth.cos(a) * 0.35, this.cy + Mth.sin(t * 0.6F) * 0.04, this.cz + Mth.sin(a) * 0.35);
    }

    @Override
    public void tick() {
      this.xo = this.x;
      this.yo = this.y;
      this.zo = this.z;
      if (this.age++ >= this.lifetime) {
        this.remove();
        return;
      }
      this.place((float) this.age);
      // The frame changes every 2 ticks and wraps through 0 to 3; age 5 gives 5 / 2 = 2.
      this.setSprite(this.sprites.get((this.age / 2) % 4, 3));
    }

    @Override
    protected Layer getLayer() {
      return Layer.TRANSLUCENT;
    }
  }
}
