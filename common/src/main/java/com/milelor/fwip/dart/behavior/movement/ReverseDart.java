/*
 * Defines the reverse dart, which puts a harmful effect on the mob it hits; while a living entity
 * carries that effect, a server knockback hook turns each knockback it receives the other way and
 * shows a ring of arrows flying into the body. The hook, the hit handler and applyEffect all share
 * one effect holder, which is looked up on first use and cached. When the effect ends, a second
 * ring of arrows flies outward from the body.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public final class ReverseDart extends DartBehavior {

    /** Arrow particle used for the inward and outward rings. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> ARROW = FwipParticles.simple("reverse_arrow");

    private final ConfigValue.Int duration;
    private final ConfigValue.Int arrows;
    private final ConfigValue.Bool yank;
    private @Nullable Holder<MobEffect> cachedHolder;

    public ReverseDart() {
        super(DartTypes.REVERSE);
        this.duration = cfg.section("on_mob").ticks("duration", 200);
        // Arrows per ring, 6 by default with bounds 0 and 32; at 0 neither ring draws anything,
        // but the yank sound still plays.
        this.arrows = cfg.section("feedback").integer("arrowParticles", 6, 0, 32);
        this.yank = cfg.section("feedback").bool("yankSound", true);
        registerEffect(MobEffectCategory.HARMFUL, 0x9B4FD6);
        // Reverse knockback for entities under the effect.
        FwipServerHooks.onKnockback((entity, attacker, kb) -> {
            // The empty-map check is a cheap early out, run before the effect lookup on every
            // knockback; knockback on an entity without the effect comes back unchanged.
            if (!entity.getActiveEffectsMap().isEmpty() && entity.hasEffect(holder()))
                return reverse(entity, attacker, kb);
            return kb;
        });
    }

    /**
     * Cached lazily, so the lookup runs only when the holder is first needed.
     */
    private Holder<MobEffect> holder() {
        var h = cachedHolder;
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    /** Flip the knockback direction: away from the attacker toward... i.e. pointing from the
     *  attacker through the target when there is a distinct attacker, otherwise the negated ratio.
     *  Strength is kept, and the inward-arrow ring is shown. */
    FwipCommon.Knockback reverse(LivingEntity target, @Nullable Entity attacker,
            FwipCommon.Knockback kb) {
        // The fallback flips the direction: a ratio of (1, 0) becomes (-1, 0).
        double rx = -kb.ratioX(), rz = -kb.ratioZ();
        // With a distinct attacker, the unnormalized target-minus-attacker vector becomes the
        // ratio: an attacker at (0, 0) and a target at (3, 4) give (3, 4). Below a squared
        // distance of 1.0e-4 (0.01 blocks) the two are treated as overlapping and the negated
        // ratio is kept.
        if (attacker != null && attacker != target) {
            double dx = target.getX() - attacker.getX(), dz = target.getZ() - attacker.getZ();
            if (dx * dx + dz * dz > 1.0e-4) { rx = dx; rz = dz; }
        }
        if (target.level() instanceof ServerLevel sl) inwardArrows(sl, target);
        // Only the direction changes; the strength is passed through as it was.
        return new FwipCommon.Knockback(kb.strength(), rx, rz);
    }

    /** Ring of arrows aimed inward at the body + the optional yank sound. */
    private void inwardArrows(ServerLevel sl, LivingEntity target) {
        var r = FwipRandom.get(sl);
        int n = arrows.i();
        // The ring sits at 55% of body height, half a body width plus one block out; a width of
        // 0.6 gives a radius of 1.3.
        double cy = target.getY() + target.getBbHeight() * 0.55;
        double ring = target.getBbWidth() * 0.5 + 1.0;
        for (int i = 0; i < n; i++) {
            // Arrows are evenly spaced, and each gets up to 0.4 radians of random jitter.
            double a = Math.PI * 2 * i / Math.max(1, n) + r.nextDouble() * 0.4;
            double ox = Math.cos(a) * ring, oz = Math.sin(a) * ring;
            // Vertical scatter spans ±30% of body height, and the arrow's direction points back
            // through it toward the center.
            double oy = (r.nextDouble() - 0.5) * target.getBbHeight() * 0.6;
            // count=0: xd,yd,zd are used as the particle's direction — one inward arrow each
            sl.sendParticles(ARROW.get(), target.getX() + ox, cy + oy, target.getZ() + oz, 0,
                    -ox, -oy, -oz, 0.08);
        }
        if (yank.on())
            sl.playSound(null, target.getX(), cy, target.getZ(),
                    FwipSounds.REVERSE_YANK.get(), SoundSource.NEUTRAL,
                    0.7f, 0.9f + r.nextFloat() * 0.25f);
    }

    @Override public void onHitEntity(DartHit hit) {
        var target = hit.target();
        if (!target.isAlive()) return;
        // The effect's amplifier stays at 0, and the hit's shooter is recorded as its source.
        target.addEffect(new MobEffectInstance(holder(), hit.duration(duration.i()), 0), hit.shooter());
        inwardArrows(hit.level(), target);
    }

    @Override protected @Nullable ParticleOptions immuneParticle() {
        return ARROW.get();
    }

    /** Expiry flare: arrows pointing outward from around the body. */
    @Override public void effectEnded(ServerLevel sl, LivingEntity target) {
        if (!target.isAlive()) return;
        int n = arrows.i();
        double cy = target.getY() + target.getBbHeight() * 0.55;
        // The outward ring starts just 0.2 blocks past the body's edge, so it sits well inside the
        // inward ring's radius; its arrows have no jitter and fly level.
        double start = target.getBbWidth() * 0.5 + 0.2;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / Math.max(1, n);
            double ox = Math.cos(a), oz = Math.sin(a);
            sl.sendParticles(ARROW.get(), target.getX() + ox * start, cy, target.getZ() + oz * start,
                    0, ox, 0.0, oz, 0.08);
        }
    }

    @Override public int defaultDuration() { return duration.i(); }

    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // no amplifier: stacks are ignored
        target.addEffect(new MobEffectInstance(holder(), ticks, 0), shooter);
    }
}
