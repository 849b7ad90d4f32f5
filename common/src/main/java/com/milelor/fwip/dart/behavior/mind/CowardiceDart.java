/*
 * Makes a struck mob run from creatures smaller than itself, and lowers the damage a struck player
 * deals to smaller creatures. For mobs, effectTick drives a per-mob Program that rescans at
 * intervals and fixes a threat point. The program's move flees from that point, and the sweat
 * particle rate and a one-time whimper follow whether a threat exists. For players, a hurt hook
 * registered in the constructor scales outgoing damage. Both paths compare creatures with the same
 * size measure.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Cowardice</b> — the afflicted mob flees from creatures smaller than itself. A
 * {@link Program} keeps the distance-weighted centre of nearby creatures strictly smaller
 * than the mob (compared by {@code sizeMeasure}: bounding-box volume or height) and flees
 * from it; with {@code fleeFrom = NEAREST} only the closest one counts. Afflicted
 * <b>players</b> deal reduced damage to smaller creatures instead of fleeing.
 */
public final class CowardiceDart extends DartBehavior {
    /**
     * Set only while the program has a threat and cleared when none remains or the effect ends.
     */
    public static final String VISUAL_FLEEING = "fwip:cowardice_fleeing";
    private static final String PROGRAM = "fwip:cowardice";
    private static CowardiceDart instance;

    public enum Size { VOLUME, HEIGHT }

    public enum FleeFrom { ALL_WEIGHTED, NEAREST }

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    private final ConfigValue.Dbl range = onMob.blocks("range", 10);
    private final ConfigValue.Dbl fleeSpeed = onMob.multiplier("fleeSpeed", 1.3);
    /**
     * Number of ticks between scans for smaller creatures; the default of 5 means every fifth
     * tick.
     */
    private final ConfigValue.Int scanTicks = onMob.integer("scanInterval", 5, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Choice<Size> size = onMob.choice("sizeMeasure", Size.class, Size.VOLUME);
    private final ConfigValue.Choice<FleeFrom> fleeFrom = onMob.choice("fleeFrom", FleeFrom.class, FleeFrom.ALL_WEIGHTED);
    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Bool whimpers = fx.bool("whimpers", true);
    private final ConfigValue.Bool sweats = fx.bool("sweats", true);
    private final ConfigValue.Int sweatInterval = fx.integer("sweatInterval", 4, 1, 200, ConfigValue.Unit.TICKS);
    /**
     * Used while there is no threat, so that particles come more often while fleeing (every 4
     * ticks) than while calm (every 20).
     */
    private final ConfigValue.Int calmSweatInterval = fx.integer("calmSweatInterval", 20, 1, 400, ConfigValue.Unit.TICKS);
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 100);
    public final ConfigValue.Dbl playerRange = players.blocks("playerTrembleRange", 4);
    /**
     * With 0.5, a hit of 6 against a smaller creature becomes 3.
     */
    private final ConfigValue.Dbl playerDamage = players.multiplier("playerDamageMultiplier", 0.5);

    public CowardiceDart() {
        super(DartTypes.COWARDICE);
        registerEffect(MobEffectCategory.HARMFUL, 0xE8DD8A);
        instance = this;
        // Afflicted players deal reduced damage to creatures smaller than themselves.
        FwipServerHooks.onHurt((target, source, amount) -> {
            Entity attacker = source.getEntity();
            return (attacker instanceof Player p && p != target
                    && effectHolder() != null && p.hasEffect(effectHolder())
                    && size(target) < size(p)) ? (float) (amount * playerDamage.d()) : amount;
        });
    }

    /**
     * Null until the constructor has run.
     */
    public static @Nullable CowardiceDart get() { return instance; }

    public static boolean isCoward(LivingEntity e) {
        return instance != null && instance.effectHolder() != null && e.hasEffect(instance.effectHolder());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Players get the fixed playerDuration; mobs get a duration from hit.duration.
        int d = t instanceof Player ? playerDuration.i() : hit.duration(duration.i());
        t.addEffect(new MobEffectInstance(effectHolder(), d, 0), hit.shooter());
    }

    @Override public boolean effectTicksEvery(int age, int amp) { return true; }

    @Override
    public void effectAdded(LivingEntity e, int amp) {
        // Only mobs get a program; players are affected only through the hurt hook.
        if (e instanceof Mob mob) MindAi.set(mob, PROGRAM, new Program(mob));
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amp) {
        if (!(e instanceof Mob mob)) return;
        Program p = MindAi.get(mob, PROGRAM) instanceof Program found ? found : null;
        // The program is recreated if it is missing, and ticked from here rather than by MindAi.
        if (p == null) MindAi.set(mob, PROGRAM, p = new Program(mob));
        p.tick(level);
        // threat is read after tick, so the interval matches the latest scan.
        int every = p.threat != null ? sweatInterval.i() : calmSweatInterval.i();
        if (sweats.on() && e.tickCount % Math.max(1, every) == 0) {
            level.sendParticles(MindParticles.COWARDICE_SWEAT.get(), e.getX(), e.getEyeY() + 0.2, e.getZ(),
                    1, e.getBbWidth() * 0.35, 0.10, e.getBbWidth() * 0.35, 0.0);
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        if (e instanceof Mob mob) MindAi.clear(mob, PROGRAM);
        DartDataManager.clearVisual(e, VISUAL_FLEEING);
    }

    /** Every creature smaller than {@code e} within {@code r}. */
    public List<LivingEntity> smallerNear(ServerLevel level, LivingEntity e, double r) {
        // Strictly smaller only, so a creature of equal size never counts.
        double v = size(e);
        return MindUtil.near(level, LivingEntity.class, e.position(), r,
                o -> o != e && MindUtil.isCreature(o) && size(o) < v);
    }

    private double size(LivingEntity e) {
        // HEIGHT uses bounding-box height; VOLUME uses MindUtil.volume.
        return size.get() == Size.HEIGHT ? e.getBbHeight() : MindUtil.volume(e);
    }

    private final class Program implements MindAi.Program {
        private final Mob mob;
        @Nullable
        Vec3 threat;
        /**
         * Starts at 0, so the first tick scans at once; after that the count runs down from
         * scanTicks.
         */
        private int scan;

        Program(Mob mob) { this.mob = mob; }

        void tick(ServerLevel level) {
            if (--scan > 0) return;
            scan = scanTicks.i();
            List<LivingEntity> small = smallerNear(level, mob, range.d());
            // Kept so the whimper plays only when the mob goes from calm to threatened.
            Vec3 before = threat;
            if (small.isEmpty()) {
                threat = null;
                DartDataManager.clearVisual(mob, VISUAL_FLEEING);
                return;
            }
            double x = 0, y = 0, z = 0, w = 0;
            // NEAREST cuts the list down to the closest creature before the weighting.
            if (fleeFrom.get() == FleeFrom.NEAREST) {
                LivingEntity nearest = small.get(0);
                for (LivingEntity s : small) if (s.distanceToSqr(mob) < nearest.distanceToSqr(mob)) nearest = s;
                small = List.of(nearest);
            }
            for (LivingEntity s : small) {
                // Inverse-distance weight, capped at 2 below half a block. Creatures at x=2
                // (weight 0.5) and x=4 (weight 0.25) give a centre at about x=2.67, closer to the
                // nearer one.
                double weight = 1 / Math.max(0.5, s.distanceTo(mob));
                x += s.getX() * weight;
                y += s.getY() * weight;
                z += s.getZ() * weight;
                w += weight;
            }
            // w is positive because the list is not empty and every weight is above zero.
            threat = new Vec3(x / w, y / w, z / w);
            DartDataManager.setVisual(mob, VISUAL_FLEEING, 1);
            if (before == null && whimpers.on()) {
                level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), FwipSounds.COWARDICE_WHIMPER.get(),
                        mob.getSoundSource(), 0.8F, 1.0F + FwipRandom.get(level).nextFloat() * 0.3F);
            }
        }

        @Override public int priority() { return MindAi.P_COWARDICE; }

        @Override
        public MindAi.@Nullable Move move(Mob mob) {
            // No threat means no move; otherwise the mob flees from the point at the fleeSpeed
            // multiplier.
            return threat == null ? null : MindAi.Move.flee(threat, fleeSpeed.d());
        }
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return MindParticles.COWARDICE_SWEAT.get(); }
    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Players and mobs alike get the given ticks.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }
}
