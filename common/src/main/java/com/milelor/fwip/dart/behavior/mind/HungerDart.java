/*
 * Makes a hit mob walk to nearby dropped food and eat it, while a hit player only gets the vanilla
 * hunger effect. On a mob the dart applies its own effect, whose add and tick hooks put a per-mob
 * Program into a shared static map and register it with MindAi under the hunger key. Each effect
 * tick moves the program along: it drops a stale target, chews, rescans at intervals, or starts
 * eating once the item is in reach. MindAi reads the program's move, look and target-blocking
 * answers. When the effect ends, the program is removed and its item becomes pickable again; the
 * renderer accessors read the same map.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Hunger dart. Scans for nearby {@code FOOD} items and walks to, then
 * **eats** them. For meat eaters (members of
 * {@code fwip:meat_eaters}), prefers raw or cooked meat.
 *
 * <ul>
 *   <li><b>effectAdded</b> — sets the {@code fwip:starving} visual
 *       and installs an isolated {@link Program} as the mob's
 *       {@code fwip:hunger} mind program.</li>
 *   <li><b>Per-tick</b> — finds the best food item within
 *       radius and walks toward it. Once close, chews it for a
 *       while with crunch sounds and crumbs, then consumes part
 *       of the stack.</li>
 * </ul>
 */
public final class HungerDart extends DartBehavior {

    public static final String VISUAL_STARVING = "fwip:starving";
    public static final String VISUAL_EATING   = "fwip:hunger_eating";
    private static final String PROGRAM        = "fwip:hunger";

    /**
     * Set by the constructor, so get() returns the most recently constructed dart, or null before
     * one exists.
     */
    private static HungerDart instance;

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    /** HUNGER effect app duration (ticks) — pacing-affecting. */
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    /** Food-scan radius (blocks) — detection. */
    private final ConfigValue.Dbl range = onMob.blocks("range", 16.0);
    /** Standard walk-speed multiplier while seeking food — pacing-affecting. */
    private final ConfigValue.Dbl speed = onMob.multiplier("walkSpeed", 1.2);
    /** Walk-speed multiplier when a meat-eater is heading for meat — pacing-affecting. */
    private final ConfigValue.Dbl meatSpeed = onMob.multiplier("meatWalkSpeed", 1.5);
    /**
     * Only matters for mobs in the meat-eater tag; when off, findFood never tracks meat on its own
     * and every mob takes the nearest food.
     */
    private final ConfigValue.Bool meatFirst = onMob.bool("meatEatersPreferMeat", true);
    /** Whether a mob with a food target drops all its attack targets. Tuning. */
    private final ConfigValue.Bool dropsTarget = onMob.bool("dropsTarget", true);
    /** How often the food scan runs. Tuning. */
    private final ConfigValue.Int scanTicks = onMob.integer("scanInterval", 10, 1, 200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder meal = cfg.section("meals");
    /** Chew time per meal (ticks) — pacing-affecting. */
    private final ConfigValue.Int eatTicks = meal.integer("eatTicks", 40, 1, 1200, ConfigValue.Unit.TICKS);
    /** Block-units of reach for "eaten". Tuning. */
    private final ConfigValue.Dbl reach = meal.blocks("eatReach", 1.4);
    /** Items consumed per meal — gameplay & pacing. */
    private final ConfigValue.Int itemsPerMeal = meal.count("itemsPerMeal", 1, 64);
    /**
     * Health restored when a meal finishes; the default of 0 heals nothing because chew only heals
     * when the value is above zero.
     */
    private final ConfigValue.Dbl mealHeal = meal.health("mealHeal", 0.0);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    /** Ticks between crunch sounds/crumbs while eating. Tuning. */
    private final ConfigValue.Int crunchInterval = fx.integer("crunchInterval", 4, 1, 200, ConfigValue.Unit.TICKS);
    /**
     * Number of crumb particles sent with each crunch.
     */
    private final ConfigValue.Int crumbParticles = fx.count("crumbParticles", 5, 64);
    private final ConfigValue.Bool drools = fx.bool("drools", true);
    /**
     * While not eating, a drool particle appears on ticks where the mob's tickCount is a multiple
     * of this value.
     */
    private final ConfigValue.Int droolInterval = fx.integer("droolInterval", 16, 1, 200, ConfigValue.Unit.TICKS);

    /** PvP — hunger on players. */
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 100);
    /**
     * Amplifier of the vanilla hunger effect given to players, both on hit and through
     * applyEffect; the default 2 is hunger level III.
     */
    private final ConfigValue.Int playerAmplifier = players.integer("playerHungerAmplifier", 2, 0, 255);

    /**
     * Keyed by mob identity, not equality. Entries are added by install and removed only in
     * effectEnded.
     */
    private static final Map<Mob, Program> PROGRAMS = new IdentityHashMap<>();

    public HungerDart() {
        super(DartTypes.HUNGER);
        registerEffect(MobEffectCategory.HARMFUL, 0x8A5A2B);
        pullAffects(MobEffects.HUNGER);
        instance = this;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        // Dead targets get nothing.
        if (!t.isAlive()) return;
        // Players get vanilla hunger with configured values instead, because the food-seeking
        // program only runs for Mob instances.
        if (t instanceof Player) {
            t.addEffect(new MobEffectInstance(MobEffects.HUNGER,
                    playerDuration.i(), playerAmplifier.i()), hit.shooter());
            return;
        }
        // The dart's own effect installs the food-seeking program.
        t.addEffect(new MobEffectInstance(effectHolder(),
                hit.duration(duration.i()), 0), hit.shooter());
    }

    // ---------------------------------------------------------------------
    // Food classification
    // ---------------------------------------------------------------------

    public static boolean isFood(ItemStack s) {
        // Empty stacks never count as food, whatever components they carry.
        return !s.isEmpty() && s.has(DataComponents.FOOD);
    }

    public static boolean isMeat(ItemStack s) {
        return s.is(com.milelor.fwip.registry.FwipTags.RAW_MEAT)
                || s.is(com.milelor.fwip.registry.FwipTags.COOKED_MEAT);
    }

    public static boolean isMeatEater(LivingEntity e) {
        return e.is(com.milelor.fwip.registry.FwipTags.MEAT_EATERS);
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    @Override public boolean effectTicksEvery(int tickCount, int amplifier) { return true; }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // Living entities that are not Mobs keep the effect but get no program, so effectTick
        // returns early for them.
        if (e instanceof Mob mob) install(mob);
    }

    /**
     * Replaces any earlier program for this mob. A fresh program has no food and a zero scan
     * counter, so its first tick scans at once.
     */
    private Program install(Mob mob) {
        Program p = new Program(mob);
        PROGRAMS.put(mob, p);
        MindAi.set(mob, PROGRAM, p);
        DartDataManager.setVisual(mob, VISUAL_STARVING, 1);
        return p;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        if (!(e instanceof Mob mob)) return;
        Program p = PROGRAMS.get(mob);
        // Reinstalls when the map has no entry or MindAi no longer holds the hunger program.
        if (p == null || !MindAi.has(mob, PROGRAM)) p = install(mob);
        p.tick(level);
        // Drool only between meals; the max(1, …) guards the modulo against a zero interval.
        if (p.eating == 0 && drools.on()
                && e.tickCount % Math.max(1, droolInterval.i()) == 0) {
            // Drool particle near the mouth while not eating.
            Vec3 mouth = mouth(mob);
            level.sendParticles(MindParticles.HUNGER_DROOL.get(),
                    mouth.x, mouth.y, mouth.z, 1, 0.05, 0.02, 0.05, 0.0);
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        if (e instanceof Mob mob) {
            // Removing before release lets the food item's pickup delay go back to 0, so the item
            // is not left locked after the effect ends.
            Program p = PROGRAMS.remove(mob);
            if (p != null) p.release();
            MindAi.clear(mob, PROGRAM);
        }
        // Visuals are cleared for any living entity, not just mobs.
        DartDataManager.clearVisual(e, VISUAL_STARVING);
        DartDataManager.clearVisual(e, VISUAL_EATING);
    }

    /** Point just in front of the mob's head, slightly below eye height. */
    static Vec3 mouth(LivingEntity e) {
        // Pitch 0 gives a horizontal facing vector. With a mob 0.9 wide, the point lies 0.45
        // blocks ahead of its centre and 0.15 below eye height.
        Vec3 look = Vec3.directionFromRotation(0, e.getYHeadRot());
        return new Vec3(e.getX() + look.x * e.getBbWidth() * 0.5,
                e.getEyeY() - 0.15,
                e.getZ() + look.z * e.getBbWidth() * 0.5);
    }

    // ---------------------------------------------------------------------
    // Renderer hook
    // ---------------------------------------------------------------------

    /** Returns the food item the mob is currently moving toward or
     *  eating, or null. */
    public static @Nullable ItemEntity mealOf(Mob mob) {
        Program p = PROGRAMS.get(mob);
        // The renderer sees null for mobs without a program.
        return p == null ? null : p.food;
    }

    /** 1..eatTicks while chewing, 0 when not eating. */
    public static int eatingProgress(Mob mob) {
        Program p = PROGRAMS.get(mob);
        return p == null ? 0 : p.eating;
    }

    // ---------------------------------------------------------------------
    // Program — seek + eat
    // ---------------------------------------------------------------------

    private final class Program implements MindAi.Program {
        private final Mob mob;
        private @Nullable ItemEntity food;
        /**
         * Set by the last findFood; selects meatSpeed over speed in move.
         */
        private boolean meatRun;
        /**
         * 0 means not chewing; otherwise counts chew ticks from 1 up to eatTicks.
         */
        private int eating;
        /**
         * Countdown of ticks until the next food scan.
         */
        private int scan;

        Program(Mob mob) { this.mob = mob; }

        @Override public int priority() { return MindAi.P_HUNGER; }

        void tick(ServerLevel level) {
            // The drop distance is range² × 1.5. For range 16 that is 384, about 19.6 blocks, so a
            // target slightly past the scan radius is kept rather than dropped at once.
            if (food != null && (!food.isAlive() || food.isRemoved()
                    || !HungerDart.isFood(food.getItem())
                    || food.distanceToSqr(mob) > range.d() * range.d() * 1.5)) {
                food = null;
                eating = 0;
                DartDataManager.clearVisual(mob, VISUAL_EATING);
            }
            // While chewing, no scanning or reach test happens.
            if (eating > 0) {
                chew(level);
                return;
            }
            // Scans when there is no target or the countdown runs out. A scan may swap in a nearer
            // item or meat, and one that finds nothing keeps the current target.
            if (food == null || --scan <= 0) {
                scan = scanTicks.i();
                ItemEntity best = findFood(level);
                if (best != null) food = best;
                else if (food == null) return; // nothing visible
            }
            // In reach? Start eating.
            if (food != null && food.distanceToSqr(mob) <= reach.d() * reach.d() + mob.getBbWidth() * mob.getBbWidth()) {
                eating = 1;
                // Keeps players from grabbing the item during the chew, with a 10-tick margin.
                food.setPickUpDelay(eatTicks.i() + 10);
                food.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                // Stopping navigation matches move(), which returns stand while eating.
                mob.getNavigation().stop();
                DartDataManager.setVisual(mob, VISUAL_EATING, 1);
            }
        }

        private void chew(ServerLevel level) {
            ItemEntity f = food;
            if (f == null) return;
            // Eating starts at 1, so with eatTicks 40 the meal ends after 39 chew ticks.
            eating++;
            DartDataManager.setVisual(mob, VISUAL_EATING, eating);
            // The pickup delay shrinks with the remaining chew time but stays at least 10. For
            // eatTicks 40 at eating 20 it is 30.
            f.setPickUpDelay(Math.max(10, eatTicks.i() - eating + 10));
            // With interval 4, crunches fall on eating values 4, 8, 12 and so on.
            if (eating % Math.max(1, crunchInterval.i()) == 0) {
                RandomSource r = FwipRandom.get(level);
                // Pitch varies randomly from 0.8 to 1.2.
                level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                        FwipSounds.HUNGER_CRUNCH.get(),
                        mob.getSoundSource(), 0.7f, 0.8f + r.nextFloat() * 0.4f);
                // Crumb particles from the item.
                level.sendParticles(
                        new net.minecraft.core.particles.ItemParticleOption(ParticleTypes.ITEM, f.getItem().getItem()),
                        f.getX(), f.getY() + 0.2, f.getZ(),
                        crumbParticles.i(),
                        0.12, 0.08, 0.12, 0.06);
            }
            if (eating >= eatTicks.i()) {
                if (itemsPerMeal.i() > 0) {
                    // Shrinks a copy and writes it back: a stack of 3 with itemsPerMeal 1 leaves
                    // 2. A stack that empties discards the whole item entity.
                    ItemStack stack = f.getItem().copy();
                    stack.shrink(itemsPerMeal.i());
                    if (stack.isEmpty()) f.discard();
                    else f.setItem(stack);
                }
                if (mealHeal.d() > 0) mob.heal(mealHeal.f());
                mob.ate();
                eating = 0;
                food = null;
                // The target is null, so the next tick scans anyway; resetting the counter keeps
                // the countdown fresh afterwards.
                scan = 0; // re-scan next tick
                DartDataManager.clearVisual(mob, VISUAL_EATING);
            }
        }

        /** Best food item within radius. Meat-eaters prefer meat when
         *  meatFirst is on — if any meat is in range they walk past a
         *  closer mundane food. Other mobs just take the closest item. */
        private @Nullable ItemEntity findFood(ServerLevel level) {
            double r = range.d();
            // The inflated box also covers corners farther than r, which is why the loop re-checks
            // the true squared distance.
            AABB box = mob.getBoundingBox().inflate(r);
            boolean meatEater = isMeatEater(mob);

            ItemEntity bestMeat = null;
            ItemEntity bestAny = null;
            double dMeat = Double.MAX_VALUE;
            double dAny = Double.MAX_VALUE;
            for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class, box, i -> i.isAlive() && isFood(i.getItem()))) {
                double d = it.distanceToSqr(mob);
                if (d > r * r) continue;
                // Meat is tracked separately only for meat eaters with meatFirst on, so it wins
                // even over closer ordinary food.
                if (meatEater && meatFirst.on() && isMeat(it.getItem()) && d < dMeat) {
                    dMeat = d; bestMeat = it;
                }
                // The nearest item of any kind, meat included, is the fallback when no meat was
                // found.
                if (d < dAny) { dAny = d; bestAny = it; }
            }
            // Recorded here so move() can choose the meat walk speed.
            meatRun = bestMeat != null;
            return bestMeat != null ? bestMeat : bestAny;
        }

        void release() {
            // Makes the item pickable again at once instead of waiting out the chew delay.
            if (food != null && food.isAlive()) food.setPickUpDelay(0);
        }

        // ---- MindAi.Program hooks ----
        @Override public boolean blocksAllTargets(Mob m) { return food != null && dropsTarget.on(); }

        /**
         * Null when there is no target, leaving movement to MindAi; stand while chewing; otherwise
         * path to the item at the speed set by meatRun.
         */
        @Override public MindAi.@Nullable Move move(Mob m) {
            if (food == null) return null;
            if (eating > 0) return MindAi.Move.stand();
            return MindAi.Move.path(food.position(), meatRun ? meatSpeed.d() : speed.d());
        }

        /**
         * Faces the target item whenever there is one, including while chewing.
         */
        @Override public net.minecraft.world.phys.@Nullable Vec3 look(Mob m) {
            return food == null ? null : food.position();
        }
    }

    // ---------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------

    @Override protected net.minecraft.core.particles.@Nullable ParticleOptions
    immuneParticle() { return MindParticles.HUNGER_DROOL.get(); }

    @Override public int defaultDuration() { return duration.i(); }

    /**
     * The stack count is not used. Players get the given duration with the configured player
     * amplifier, and mobs the dart's own effect at amplifier 0.
     */
    @Override public void applyEffect(LivingEntity target, net.minecraft.world.entity.@Nullable Entity shooter, int ticks, int stacks) {
        if (target instanceof Player) {
            target.addEffect(new MobEffectInstance(MobEffects.HUNGER, ticks,
                    playerAmplifier.i()), shooter);
            return;
        }
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    @Override public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        // Players carry vanilla hunger rather than the dart effect, so that effect is removed as
        // well.
        if (target instanceof Player) target.removeEffect(MobEffects.HUNGER);
    }

    static @Nullable HungerDart get() { return instance; }
}
