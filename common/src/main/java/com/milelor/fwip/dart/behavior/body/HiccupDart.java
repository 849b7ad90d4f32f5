/*
 * Runs the hiccup dart as a harmful mob effect: the effect ticks every game tick, and a per-entity
 * schedule makes the entity hiccup at random intervals. Each hiccup records its game tick in a
 * shared static map. Server hooks registered by the constructor check that map, so damage, new
 * projectiles and item use from the entity are blocked only during that one tick. A hiccup can
 * also interrupt what the entity is doing, jolt it if it is not a player, and send an effect
 * payload, a sound and a bubble particle. Finishing a water bottle removes the effect, and leaving
 * the world drops the entity from both maps.
 */
package com.milelor.fwip.dart.behavior.body;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.mixin.HiccupCreeperAccessor;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * HICCUP — the afflicted entity periodically hiccups: a small involuntary physical
 * jolt and an interruption of whatever it was doing. Drinking a water bottle while it
 * hiccups cures it.
 *
 * <p>{@link #get()} returns null until the behavior has been constructed.
 */
public final class HiccupDart extends DartBehavior {

    /** DartFxPayload id sent on each hiccup. */
    public static final Identifier FX = Fwip.id("hiccup");
    /**
     * Identifier of the movement-speed modifier that is taken off a witch when a hiccup interrupts
     * its drinking.
     */
    private static final Identifier WITCH_DRINKING = Identifier.withDefaultNamespace("drinking");
    /**
     * Used both for the bubble popped on each hiccup and as the immune particle.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> BUBBLE =
            FwipParticles.simple("hiccup_bubble");


    /** Client-side camera bob per hiccup, in degrees. */
    public static final ConfigValue.Dbl CAMERA_BOB = FwipConfig.client("darts.hiccup_dart", "visuals", "hiccup_dart")
            .number("cameraBob", 2.5, 0.0, 20.0, ConfigValue.Unit.DEGREES);


    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    /**
     * The range check holds each bound to 1..12000 ticks but does not make the minimum the smaller
     * one; interval() copes with a swapped pair.
     */
    private final ConfigValue.Int minInterval =
            onMob.integer("minInterval", 30, 1, 12000, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int maxInterval =
            onMob.integer("maxInterval", 60, 1, 12000, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl joltUp = onMob.blocks("joltUp", 0.5);
    private final ConfigValue.Dbl joltSideways = onMob.blocks("joltSideways", 0.5);
    /**
     * When off, a hiccup records no lockout tick and interrupts nothing, so the hooks have nothing
     * to match.
     */
    private final ConfigValue.Bool cancels = onMob.bool("cancelsActions", true);
    private final ConfigValue.Bool waterCures = onMob.bool("waterBottleCures", true);
    private final ConfigValue.Bool hicSound =
            cfg.section("feedback").bool("hiccupSound", true);

    /**
     * Set by the constructor and read by the static get(); each new construction replaces it.
     */
    private static @Nullable HiccupDart instance;
    /**
     * Filled lazily by holder().
     */
    private @Nullable Holder<MobEffect> cachedHolder;
    /** living → next hiccup tick; only set while hiccup is active. */
    private final Map<LivingEntity, Long> next = new IdentityHashMap<>();
    /**
     * Static and shared: maps an entity to the game tick of its latest hiccup. Entries are removed
     * only when the entity leaves or the server stops, so a stale entry simply stops matching once
     * game time moves past it.
     */
    private static final Map<LivingEntity, Long> HICCUP_TICK = new IdentityHashMap<>();

    public HiccupDart() {
        super(DartTypes.HICCUP);
        registerEffect(MobEffectCategory.HARMFUL, 0xF5C1CC);
        instance = this;
        // Full action lockout while hiccuping: block damage dealt AND projectiles fired
        FwipServerHooks.onHurt((target, source, amount) -> {
            // Only damage whose direct entity is the attacker itself counts here. Projectile
            // damage is instead stopped when the projectile spawns, by the join hook below.
            Entity attacker = source.getEntity();
            if (attacker instanceof LivingEntity l &&
                    source.getDirectEntity() == attacker && actionsBlocked(l)) return -1f;
            return amount;
        });
        FwipServerHooks.onEntityJoin((entity, level, fromDisk) -> {
            // Projectiles loaded from disk are always accepted. Only newly spawned ones whose
            // owner hiccupped this tick are refused.
            if (!fromDisk && entity instanceof net.minecraft.world.entity.projectile.Projectile p &&
                    p.getOwner() instanceof LivingEntity owner && actionsBlocked(owner)) return false;
            return true;
        });
        // Melee is blocked by hurt-cancellation above; also block active ITEM use on the afflicted
        FwipServerHooks.onUseStart((entity, stack, hand) -> !actionsBlocked(entity));
        // A water bottle cures while hiccupping
        FwipServerHooks.onUseFinish((entity, used) -> {
            // A cure needs the toggle on, a finished potion item whose contents are the water
            // potion, and the effect still present at that moment.
            if (waterCures.on() && isWaterBottle(used) && entity.hasEffect(holder()))
                entity.removeEffect(holder());
        });
        // The identity maps hold entities strongly, so without this hook their entries would stay
        // after the entity leaves.
        FwipServerHooks.onEntityLeave((e, level) -> { if (e instanceof LivingEntity l) { next.remove(l); HICCUP_TICK.remove(l); } });
        // Only the static map is cleared here; next belongs to the instance.
        FwipServerHooks.onServerStopped(s -> HICCUP_TICK.clear());


    }

    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        // A null result is not cached, so the lookup is tried again on the next call.
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    /** Whether {@code e} hiccupped this tick, so its actions are currently blocked. */
    public static boolean actionsBlocked(LivingEntity e) {
        // Client-side checks always answer false.
        if (HICCUP_TICK.isEmpty() || e.level().isClientSide()) return false; // fast path, authority only
        Long t = HICCUP_TICK.get(e);
        // Example: a hiccup at game time 1000 stores 1000. A projectile spawned at 1000 is
        // refused, while one spawned at 1001 is allowed.
        return t != null && t == e.level().getGameTime(); // locks out actions only on the hiccup tick
    }

    static boolean isWaterBottle(ItemStack s) {
        // A potion item that lacks the POTION_CONTENTS component does not count as a water bottle.
        if (!s.is(net.minecraft.world.item.Items.POTION)) return false;
        net.minecraft.world.item.alchemy.PotionContents c = s.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
        return c != null && c.is(net.minecraft.world.item.alchemy.Potions.WATER);
    }

    @Override public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Amplifier is always 0; the length comes from the configured duration as passed through
        // hit.duration.
        t.addEffect(new MobEffectInstance(holder(), hit.duration(duration.i()), 0), hit.shooter());
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return BUBBLE.get(); }

    /**
     * Returns true so effectTick runs every tick; the hiccup timing comes from next, not from this
     * check.
     */
    @Override public boolean effectTicksEvery(int tickCount, int amplifier) { return true; }

    @Override public void effectAdded(LivingEntity e, int amplifier) {
        // Schedules the first hiccup on the server only; additions on the client schedule nothing.
        if (e.level() instanceof ServerLevel sl) next.put(e, sl.getGameTime() + interval(FwipRandom.get(sl)));
    }

    @Override public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        long now = level.getGameTime();
        Long at = next.get(e);
        // If no schedule exists yet, one is created and this tick is skipped rather than
        // hiccupping at once.
        if (at == null) { next.put(e, now + interval(FwipRandom.get(level))); return; }
        if (now < at) return;
        // The next hiccup is timed from now, so intervals are measured between hiccups, not from
        // when the effect began.
        next.put(e, now + interval(FwipRandom.get(level)));
        hiccup(level, e);
    }

    @Override public void effectEnded(ServerLevel level, LivingEntity e) { next.remove(e); }

    private int interval(RandomSource r) {
        int lo = Math.min(minInterval.i(), maxInterval.i());
        int hi = Math.max(minInterval.i(), maxInterval.i());
        // The bounds are inclusive: with the defaults 30 and 60, nextInt(31) gives 0..30, so the
        // wait is 30..60 ticks.
        return lo + r.nextInt(hi - lo + 1);
    }

    /** One hiccup: a small involuntary physical jolt plus an interruption of what it was doing. */
    public void hiccup(ServerLevel level, LivingEntity e) {
        RandomSource r = FwipRandom.get(level);
        // Interrupt whatever it was doing — this is the ability-cancel — then jolt it a little.
        if (cancels.on()) HICCUP_TICK.put(e, level.getGameTime()); // action lockout on this afflicted
        double angle = r.nextDouble() * Math.PI * 2;
        // The jolt points in a random horizontal direction. With an angle of π/2 and the default
        // settings it is (0, 0.5, 0.5) blocks.
        Vec3 jolt = new Vec3(Math.cos(angle) * joltSideways.d(), joltUp.d(), Math.sin(angle) * joltSideways.d());
        if (cancels.on()) cancelActions(e);
        // Players are not moved on the server; they only get the payload, which carries the same
        // jolt vector.
        if (!(e instanceof net.minecraft.world.entity.player.Player)) {
            e.move(net.minecraft.world.entity.MoverType.SELF, jolt);
            // After the move, vertical speed is zeroed and horizontal speed halved, so the jolt is
            // a shift rather than a launch. needsSync marks the changed motion for sending to
            // clients.
            e.setDeltaMovement(e.getDeltaMovement().x * 0.5, 0, e.getDeltaMovement().z * 0.5);
            e.needsSync = true;
        }

        // Sent to everyone tracking the entity and to the entity itself. -1 fills the
        // second-entity slot, and the jolt goes in as the second vector.
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(e, new DartFxPayload(FX, e.getId(), -1,
                e.position(), jolt, 0));
        // Pitch is 1.4–1.6 for babies and 1.0–1.2 for all others.
        if (hicSound.on()) level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.HICCUP.get(),
                SoundSource.NEUTRAL, 1.0F, (e.isBaby() ? 1.4F : 1.0F) + r.nextFloat() * 0.2F);
        // A single soap-bubble pop in front of the hiccupper's face, server-side so everyone sees it.
        Vec3 look = e.getLookAngle();
        // The bubble is placed 0.6 hitbox widths along the horizontal part of the look direction,
        // 0.1 below eye height.
        level.sendParticles(BUBBLE.get(),
                e.getX() + look.x * e.getBbWidth() * 0.6, e.getEyeY() - 0.1, e.getZ() + look.z * e.getBbWidth() * 0.6,
                1, 0, 0, 0, 0);
    }

    /** Cancel the mob's "actions" — whatever a hiccup can interrupt, by mob type. */
    private static void cancelActions(LivingEntity e) {
        if (e.isUsingItem()) e.stopUsingItem();                 // bow / shield / etc.
        // A swelling creeper loses one swell direction's worth of swell, floored at zero. For
        // example, swell 10 with direction 1 becomes 9.
        if (e instanceof net.minecraft.world.entity.monster.Creeper c && c.getSwellDir() > 0) {
            HiccupCreeperAccessor acc = (HiccupCreeperAccessor) c;
            acc.fwip$setSwell(Math.max(0, acc.fwip$getSwell() - c.getSwellDir()));
        }
        // A casting spellcaster has every running use-spell goal stopped, its casting counter
        // reset and its spell set to NONE.
        if (e instanceof net.minecraft.world.entity.monster.illager.SpellcasterIllager s && s.isCastingSpell()) {
            for (net.minecraft.world.entity.ai.goal.WrappedGoal w : s.getGoalSelector().getAvailableGoals())
                if (w.isRunning() && w.getGoal() instanceof net.minecraft.world.entity.monster.illager
                        .SpellcasterIllager.SpellcasterUseSpellGoal) w.stop();
            ((com.milelor.fwip.mixin.SpellcasterIllagerAccessor) s).fwip$setSpellCastingTickCount(0);
            s.setIsCastingSpell(net.minecraft.world.entity.monster.illager.SpellcasterIllager.IllagerSpell.NONE);
        }
        // A drinking witch stops using its item, loses the potion in its main hand, and has the
        // drinking speed modifier removed if the attribute exists.
        if (e instanceof net.minecraft.world.entity.monster.Witch w && w.isDrinkingPotion()) {
            w.setUsingItem(false);
            w.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            var in = w.getAttribute(Attributes.MOVEMENT_SPEED);
            if (in != null) in.removeModifier(WITCH_DRINKING);
        }
        // Any mob also drops its current path.
        if (e instanceof Mob mob) mob.getNavigation().stop();
    }

    public static @Nullable HiccupDart get() { return instance; }

    // ── Effect contract ──

    @Override public int defaultDuration() { return duration.i(); }

    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // stacks is ignored; every application uses amplifier 0.
        target.addEffect(new MobEffectInstance(holder(), ticks, 0), shooter);
    }

    /** Trigger an immediate hiccup if the target is afflicted. */
    @Override
    public boolean trigger(LivingEntity target) {
        // Works only on the server and only while the target is afflicted. It leaves next
        // unchanged, so the regular timer still fires on its own schedule.
        if (target.level() instanceof ServerLevel sl && target.hasEffect(holder())) {
            hiccup(sl, target);
            return true;
        }
        return false;
    }

}
