/*
 * Registers a client particle provider for each mind-effect id and keeps the sprite set each
 * provider receives, so the static helpers can spawn particles directly. Burst is a one-shot quad
 * whose velocity, lifetime, size curve and fade all come from its Style. Provider builds Bursts
 * when the particle engine spawns an id. Attached is a billboard that tracks an entity by id and
 * stays only while keepAlive is called, then fades over six ticks. The helpers spawn nothing until
 * reg's factory has run and stored the id's sprite set.
 */
package com.milelor.fwip.client.mind;

import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.dart.behavior.mind.MindParticles.Id;
import com.milelor.fwip.platform.FwipClientHooks;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public final class MindParticles {
    private MindParticles() {}

    /**
     * Style selects a Burst's motion and size curve; ATTACHED marks ids that are normally spawned
     * through attach rather than through the engine.
     */
    enum Style { PUFF, ANGER, DROOL, SWEAT, STRING, STRAW, VOICE, SWIVEL, ATTACHED }

    static final class Burst extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final Style style;
        private final float baseSize;
        private final float spin;

        /**
         * Zero velocity goes to super because each style case sets xd, yd and zd itself: some add
         * the spawn velocity, some scale it, and some ignore it.
         */
        Burst(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
              SpriteSet sprites, Style style) {
            super(level, x, y, z, 0, 0, 0, sprites.first());
            this.sprites = sprites;
            this.style = style;
            this.hasPhysics = false;
            // spin lies in [-0.15, 0.15) radians per tick and is only read by STRAW in tick.
            this.spin = (random.nextFloat() - 0.5F) * 0.3F;

            switch (style) {
                case PUFF -> {
                    xd = vx + (random.nextFloat() - 0.5F) * 0.05F;
                    yd = vy + 0.02F + random.nextFloat() * 0.03F;
                    zd = vz + (random.nextFloat() - 0.5F) * 0.05F;
                    friction = 0.86F;
                    // Negative gravity gives the puff a slight upward pull on top of its initial
                    // lift.
                    gravity = -0.004F;
                    lifetime = 10 + random.nextInt(5);
                    quadSize = 0.14F + random.nextFloat() * 0.08F;
                }
                case ANGER -> {
                    xd = vx * 0.3;
                    yd = 0.04F + random.nextFloat() * 0.02F;
                    zd = vz * 0.3;
                    friction = 0.82F;
                    lifetime = 14 + random.nextInt(4);
                    quadSize = 0.13F + random.nextFloat() * 0.04F;
                }
                case DROOL -> {
                    xd = 0;
                    yd = -0.005F;
                    zd = 0;
                    gravity = 0.35F;
                    friction = 0.98F;
                    hasPhysics = true;
                    lifetime = 22 + random.nextInt(6);
                    quadSize = 0.06F + random.nextFloat() * 0.02F;
                }
                case SWEAT -> {
                    double a = random.nextDouble() * Math.PI * 2;
                    xd = Math.cos(a) * 0.05;
                    yd = 0.06F + random.nextFloat() * 0.03F;
                    zd = Math.sin(a) * 0.05;
                    gravity = 0.55F;
                    friction = 0.96F;
                    hasPhysics = true;
                    lifetime = 16 + random.nextInt(6);
                    quadSize = 0.06F + random.nextFloat() * 0.02F;
                }
                case STRING -> {
                    // A bead never moves and lasts 3 ticks, so a visible string needs new beads
                    // every few ticks.
                    xd = yd = zd = 0;
                    friction = 1;
                    lifetime = 3;
                    quadSize = 0.035F;
                }
                case STRAW -> {
                    xd = vx + (random.nextFloat() - 0.5F) * 0.15F;
                    yd = vy + 0.06F + random.nextFloat() * 0.08F;
                    zd = vz + (random.nextFloat() - 0.5F) * 0.15F;
                    gravity = 0.6F;
                    friction = 0.95F;
                    hasPhysics = true;
                    lifetime = 24 + random.nextInt(12);
                    quadSize = 0.07F + random.nextFloat() * 0.03F;
                    // STRAW starts at a random roll, which tick then advances by spin each tick.
                    oRoll = roll = random.nextFloat() * Mth.TWO_PI;
                }
                case VOICE -> {
                    xd = vx * 0.2;
                    yd = 0.01F;
                    zd = vz * 0.2;
                    friction = 0.9F;
                    lifetime = 12;
                    quadSize = 0.10F;
                }
                case SWIVEL -> {
                    xd = vx;
                    yd = 0.01F;
                    zd = vz;
                    friction = 0.8F;
                    lifetime = 12 + random.nextInt(4);
                    quadSize = 0.11F;
                }
                // Provider already swaps ATTACHED for ANGER, so only a Burst built directly with
                // ATTACHED lands here, with the base velocity and size left unchanged.
                default -> lifetime = 10;
            }
            // Taken after the switch so that the size curves in getQuadSize scale each particle's
            // own random size.
            this.baseSize = quadSize;
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // super.tick can remove the particle once its age passes its lifetime; the rest is
            // skipped in that case.
            if (removed) return;
            setSpriteFromAge(sprites);
            // t runs from 0 at spawn to 1 at expiry; max(1, ...) guards against a zero lifetime.
            float t = (float) age / Math.max(1, lifetime);
            switch (style) {
                // Cubic fade stays near full for most of the life, e.g. t=0.5 gives
                // 1-0.125*0.9=0.8875, and it reaches 0.1 at t=1.
                case PUFF -> alpha = 1 - (t * t * t) * 0.9F;
                case VOICE -> alpha = 1 - Ease.inQuad(t);
                case STRAW -> {
                    oRoll = roll;
                    roll += spin;
                    // On the ground, straw loses 40% of its horizontal speed each tick, so after
                    // three ticks about 22% is left.
                    if (onGround) {
                        xd *= 0.6;
                        zd *= 0.6;
                    }
                }
                case SWIVEL -> {
                    oRoll = roll;
                    roll += 0.35F;
                    alpha = 1 - Ease.inQuad(t);
                }
                default -> {}
            }
        }

        @Override
        public float getQuadSize(float partialTicks) {
            // Adding partialTicks makes size change smoothly between ticks; the clamp keeps t in
            // [0, 1].
            float t = Mth.clamp((age + partialTicks) / Math.max(1, lifetime), 0, 1);
            return switch (style) {
                // PUFF grows from 0.8x to 1.9x its base size, and VOICE from 0.6x to 2.2x, both
                // following outCubic.
                case PUFF -> baseSize * (0.8F + 1.1F * Ease.outCubic(t));
                case VOICE -> baseSize * (0.6F + 1.6F * Ease.outCubic(t));
                // ANGER grows from zero over the first eighth of its life (t=0.0625 gives half
                // size). The outBack term uses min(1, 4t), so it stops changing once t reaches
                // 0.25.
                case ANGER -> baseSize * Mth.clamp(t * 8, 0, 1) * (1.0F + 0.15F * Ease.outBack(Math.min(1, t * 4), 1.7F));
                default -> baseSize;
            };
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /**
     * One Provider exists per registered id and holds the sprite set the engine gave to reg's
     * factory.
     */
    record Provider(SpriteSet sprites, Style style) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                                 double vx, double vy, double vz, RandomSource random) {
            if (style == Style.ATTACHED) {
                // Attached entries are spawned via the helpers below; the bare id type is a
                // fallback that renders as an anger burst.
                return new Burst(level, x, y, z, vx, vy, vz, sprites, Style.ANGER);
            }
            return new Burst(level, x, y, z, vx, vy, vz, sprites, style);
        }
    }

    /**
     * A billboard that follows an entity above their head. Holds itself alive while
     * {@link #keepAlive()} is called every tick; when it stops it fades out and
     * removes itself.
     */
    static final class Attached extends SingleQuadParticle {
        /**
         * Motion selects the offset applied in place and the sprite frame chosen in tick.
         */
        enum Motion { HOVER, BOB, CIRCLE, STORM, BLINK }

        private final SpriteSet sprites;
        private final int entityId;
        private final Motion motion;
        private final double lift;
        /**
         * Decremented each tick and reset to 4 by keepAlive, so fading starts after four ticks
         * without a call.
         */
        private int alive = 4;
        /**
         * Nothing clears fading once it is set, so a keepAlive during the fade does not bring the
         * billboard back.
         */
        private boolean fading;
        private int fadeTicks;
        private final float phase;
        private final int frames;

        Attached(ClientLevel level, Entity owner, SpriteSet sprites, Motion motion, double lift, float size, int frames) {
            // The spawn point is at eye height, but place moves it at once to the top of the
            // bounding box plus lift.
            super(level, owner.getX(), owner.getEyeY() + lift, owner.getZ(), sprites.first());
            this.sprites = sprites;
            this.entityId = owner.getId();
            this.motion = motion;
            this.lift = lift;
            this.hasPhysics = false;
            this.gravity = 0;
            // tick never calls super.tick, so only tick's owner and fade checks end this particle,
            // not its lifetime.
            this.lifetime = 1073741823;
            this.quadSize = size;
            this.phase = random.nextFloat() * Mth.TWO_PI;
            // At least 1, so the frame modulo in tick never divides by zero.
            this.frames = Math.max(1, frames);
            // Starts invisible; tick adds 0.2 per tick, so it is fully shown after five ticks.
            this.alpha = 0;
            place(owner, 1);
            // Matching old to current position stops the first frame from interpolating from the
            // eye-height spawn point.
            xo = x;
            yo = y;
            zo = z;
        }

        void keepAlive() {
            alive = 4;
        }

        int entityId() {
            return entityId;
        }

        /**
         * pt is added to age to get animation time; tick always passes 1.
         */
        private void place(Entity owner, float pt) {
            double ox = owner.getX();
            double oy = owner.getY() + owner.getBbHeight() + lift;
            double oz = owner.getZ();
            float t = age + pt;
            switch (motion) {
                case CIRCLE -> {
                    // The orbit radius is 0.6 of the owner's width with a 0.35 floor, e.g. width
                    // 0.6 gives 0.36.
                    double r = Math.max(0.35, owner.getBbWidth() * 0.6);
                    // At 0.16 radians per tick, one orbit takes about 39 ticks.
                    double a = t * 0.16 + phase;
                    ox += Math.cos(a) * r;
                    oz += Math.sin(a) * r;
                    oy += Math.sin(t * 0.3) * 0.05 - 0.15;
                }
                case HOVER, BLINK -> oy += Math.sin(t * 0.10 + phase) * 0.03;
                case BOB -> oy += Math.sin(t * 0.18 + phase) * 0.06;
                case STORM -> {
                    ox += Math.sin(t * 0.07 + phase) * 0.08;
                    oz += Math.cos(t * 0.06 + phase) * 0.08;
                }
                default -> {}
            }
            setPos(ox, oy, oz);
        }

        @Override
        public void tick() {
            // Since super.tick is not called, the old positions and age are advanced here by hand.
            xo = x;
            yo = y;
            zo = z;
            age++;
            Entity owner = level.getEntity(entityId);
            // The particle ends as soon as its owner is no longer in the level.
            if (owner == null || owner.isRemoved()) {
                remove();
                return;
            }
            if (--alive <= 0) fading = true;
            if (fading) {
                fadeTicks++;
                if (fadeTicks > 6) {
                    remove();
                    return;
                }
                // fadeTicks 1 to 6 give alpha 5/6 down to 0, and the particle is removed on the
                // seventh fading tick.
                alpha = 1 - fadeTicks / 6.0F;
            } else {
                alpha = Math.min(1, alpha + 0.2F);
            }
            place(owner, 1);
            int frame = switch (motion) {
                // STORM changes frame every 3 ticks and the other motions every 5.
                case STORM -> (age / 3) % frames;
                case BLINK -> {
                    int c = age % 60;
                    // BLINK shows frame 0 for 50 of every 60 ticks, then steps through the rest.
                    // With frames=3, c of 50 to 54 gives 1 and c of 55 to 59 gives 2.
                    yield c < 50 ? 0 : 1 + (c - 50) * (frames - 1) / 10;
                }
                default -> (age / 5) % frames;
            };
            // SpriteSet.get spreads frame/(frames-1) across the set's sprites; the clamp and the
            // max(1, ...) keep a single-frame set on sprite 0.
            setSprite(sprites.get(Math.min(frames - 1, frame), Math.max(1, frames - 1)));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /**
     * Returns null when the id has no sprites yet or there is no client level. The returned
     * billboard needs keepAlive every tick or it fades.
     */
    static @Nullable Attached attach(Id id, Entity owner, Attached.Motion motion, double lift, float size, int frames) {
        SpriteSet sprites = sprites(id);
        Minecraft mc = Minecraft.getInstance();
        if (sprites == null || mc.level == null) return null;
        Attached p = new Attached(mc.level, owner, sprites, motion, lift, size, frames);
        mc.particleEngine.add(p);
        return p;
    }

    /**
     * Filled only by reg's factories, as the particle engine creates each provider.
     */
    private static final Map<Id, SpriteSet> SPRITES = new EnumMap<>(Id.class);

    static @Nullable SpriteSet sprites(Id id) {
        return SPRITES.get(id);
    }

    /**
     * Registers all thirteen ids; five of them use ATTACHED and rely on attach for their real
     * behaviour.
     */
    public static void init() {
        FwipClientHooks h = FwipClientHooks.INSTANCE;
        reg(h, Id.HALLUCINATION_PUFF, Style.PUFF);
        reg(h, Id.BERSERK_ANGER, Style.ANGER);
        reg(h, Id.HUNGER_DROOL, Style.DROOL);
        reg(h, Id.COWARDICE_SWEAT, Style.SWEAT);
        reg(h, Id.PUPPETEER_STRING, Style.STRING);
        reg(h, Id.PACK_LEADER_CROWN, Style.ATTACHED);
        reg(h, Id.SCARECROW_STRAW, Style.STRAW);
        reg(h, Id.VENTRILOQUIST_VOICE, Style.VOICE);
        reg(h, Id.HITCHHIKER_EYE, Style.ATTACHED);
        reg(h, Id.AMNESIA_QUESTION, Style.ATTACHED);
        reg(h, Id.MUTINY_FIST, Style.ATTACHED);
        reg(h, Id.MUTINY_STORM, Style.ATTACHED);
        reg(h, Id.HEAD_TURNER_SWIVEL, Style.SWIVEL);
    }

    private static void reg(FwipClientHooks h, Id id, Style style) {
        // The factory stores the sprite set as a side effect, so attach, stringBead and puff can
        // spawn without going through the engine.
        h.registerParticleProvider(id.entry(), sprites -> {
            SPRITES.put(id, sprites);
            return new Provider(sprites, style);
        });
    }

    /** Short-lived motionless string bead at a point. */
    static void stringBead(double x, double y, double z) {
        // Does nothing if the string sprites are not registered yet or there is no client level.
        SpriteSet sprites = sprites(Id.PUPPETEER_STRING);
        Minecraft mc = Minecraft.getInstance();
        if (sprites == null || mc.level == null) return;
        mc.particleEngine.add(new Burst(mc.level, x, y, z, 0, 0, 0, sprites, Style.STRING));
    }

    /** One-shot little puff, no attach target. */
    static void puff(double x, double y, double z, int count) {
        SpriteSet sprites = sprites(Id.HALLUCINATION_PUFF);
        Minecraft mc = Minecraft.getInstance();
        if (sprites == null || mc.level == null) return;
        // Each puff is placed within ±0.3 on x and z and ±0.4 on y, with a drift of up to ±0.02; a
        // count of zero or less spawns none.
        var r = mc.level.getRandom();
        for (int i = 0; i < count; i++) {
            mc.particleEngine.add(new Burst(mc.level,
                    x + (r.nextDouble() - 0.5) * 0.6, y + (r.nextDouble() - 0.5) * 0.8, z + (r.nextDouble() - 0.5) * 0.6,
                    (r.nextDouble() - 0.5) * 0.04, 0.02, (r.nextDouble() - 0.5) * 0.04, sprites, Style.PUFF));
        }
    }
}
