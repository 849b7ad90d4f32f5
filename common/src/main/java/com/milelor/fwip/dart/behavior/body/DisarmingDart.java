package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class DisarmingDart extends DartBehavior {
    public final class DisarmState implements DartDataManager.TickingState {
        final UUID item;
        int picking;
        int scrambling;
        final float dropChance;
        final boolean couldPickUp;

        DisarmState(UUID item, int picking, int scrambling, float dropChance, boolean couldPickUp) {
            this.item = item;
            this.picking = picking;
            this.scrambling = scrambling;
            this.dropChance = dropChance;
            this.couldPickUp = couldPickUp;
        }

        @Override public String stateId() { return STATE_ID; }

        @Override public boolean tick(ServerLevel level, LivingEntity host) {
            // Non-mob hosts return false, so the state ends on its first tick.
            return host instanceof Mob mob && scramble(level, mob, this);
        }

        public int picking() { return picking; }
    }

    public static final String STATE_ID = "fwip:disarmed";
    /** Mob-hold key for the attack lock while disarmed. */
    private static final String HOLD = "fwip:disarmed";

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Dbl minDistance = onMob.blocks("minPopDistance", 2.0);
    private final ConfigValue.Dbl maxDistance = onMob.blocks("maxPopDistance", 4.0);
    private final ConfigValue.Dbl emptyHandDamage = onMob.health("emptyHandDamage", 2.0);
    private final ConfigValue.Bool offhand = onMob.bool("alsoOffhand", false);
    private final ConfigValue.Int itemPickupDelay = onMob.ticks("itemPickupDelay", 10);

    private final ConfigSpec.Builder scrambleCfg = cfg.section("scramble");
    /**
     * When off, a disarmed mob is only left weaponless — no attack lock, no
     * goal, no retrieval.
     */
    private final ConfigValue.Bool scrambles = scrambleCfg.bool("mobsScramble", true);
    /**
     * Ticks the mob must stay within reach of the weapon before it is taken
     * back into the main hand.
     */
    private final ConfigValue.Int pickupTicks = scrambleCfg.ticks("pickupTicks", 40);
    private final ConfigValue.Dbl scrambleSpeed = scrambleCfg.multiplier("scrambleSpeed", 1.25);
    private final ConfigValue.Dbl reach = scrambleCfg.blocks("pickupReach", 1.3);
    private final ConfigValue.Int giveUpTicks = scrambleCfg.ticks("giveUpTicks", 600);

    private final ConfigValue.Dbl playerDistance = cfg.section("players")
            .blocks("playerDropDistance", 2.0);

    private final ConfigValue.Bool popSound = cfg.section("feedback")
            .bool("popSound", true);

    /** Effect holder, resolved lazily on first use. */
    private @Nullable Holder<MobEffect> cachedHolder;

    /**
     * The holder comes from effectHolder() once and is reused after that.
     */
    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    public DisarmingDart() {
        super(DartTypes.DISARMING);
        registerEffect(MobEffectCategory.HARMFUL, 3895236);

        // Absent fields fall back to these defaults; picking and scrambling restart from 0.
        MapCodec<DisarmState> codec = RecordCodecBuilder.mapCodec(inst -> inst.group(
                UUIDUtil.CODEC.fieldOf("item").forGetter(s -> s.item),
                Codec.INT.optionalFieldOf("picking", 0).forGetter(s -> s.picking),
                Codec.INT.optionalFieldOf("scrambling", 0).forGetter(s -> s.scrambling),
                Codec.FLOAT.optionalFieldOf("drop_chance", 0.085f).forGetter(s -> s.dropChance),
                // Defaults to false when absent.
                Codec.BOOL.optionalFieldOf("could_pick_up", false).forGetter(s -> s.couldPickUp)
        ).apply(inst, (item, picking, scrambling, dropChance, couldPickUp) ->
                new DisarmState(item, picking, scrambling, dropChance, couldPickUp)));
        DartStates.register(STATE_ID, codec);
    }

    @Override public float impactDamage(DartHit hit, float base) {
        if (hit.controlBlocked()) return base;
        LivingEntity t = hit.target();
        // The bonus applies only to targets whose main hand is already empty when the dart lands.
        boolean empty = t.getMainHandItem().isEmpty();
        // Players only take the bonus when PvP disarming is enabled.
        if (t instanceof Player && !CoreValues.Effects.PVP_DISARM.on()) return base;
        return empty ? base + (float) emptyHandDamage.d() : base;
    }

    @Override public void onHitEntity(DartHit hit) {
        disarm(hit.level(), hit.target(), hit.dir(), hit.random(), hit.shooter());
    }

    public void disarm(ServerLevel level, LivingEntity t, Vec3 direction,
                              RandomSource r, @Nullable Entity shooter) {
        if (!t.isAlive()) return;
        ItemStack held = t.getMainHandItem();
        if (held.isEmpty()) return;

        // Only the horizontal part of the direction is used. Near-zero results (length under 0.01,
        // as with Vec3.ZERO from applyEffect) get a random heading instead.
        Vec3 dir = new Vec3(direction.x, 0, direction.z);
        if (dir.lengthSqr() < 1.0e-4) {
            double angle = r.nextDouble() * Math.PI * 2.0;
            dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        }
        dir = dir.normalize();

        if (t instanceof Player p) {
            // Players are only disarmed when PvP disarming is enabled.
            if (!CoreValues.Effects.PVP_DISARM.on()) return;
            // Players lose the whole selected stack. They get no scramble state, effect or hold.
            ItemStack stack = p.getInventory().removeFromSelected(true);
            if (stack.isEmpty()) return;
            pop(level, t, stack, dir, playerDistance.d());
            popOffhand(level, t, dir, playerDistance.d());
            return;
        }

        // Living entities that are neither players nor mobs are left untouched.
        if (t instanceof Mob mob) {
            // If max is below min, the spread clamps to 0 and every pop lands at minPopDistance;
            // the defaults give 2 to 4 blocks.
            double dist = minDistance.d()
                    + r.nextDouble() * Math.max(0, maxDistance.d() - minDistance.d());
            // The drop chance is read before the slot is cleared and restored with the weapon in
            // finish().
            float chance = mob.getDropChances().byEquipment(EquipmentSlot.MAINHAND);
            ItemStack stack = held.copy();

            mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            ItemEntity item = pop(level, t, stack, dir, dist);
            popOffhand(level, t, dir, dist);
            // Without scrambling the weapon just lies where it landed.
            if (!scrambles.on()) return;

            // The disarm may land on top of another disarm's scramble, when
            // canPickUpLoot() is already false. Keep the value recorded by the
            // first disarm rather than the current one, or finish()/effectEnded()
            // would leave the mob permanently unable to pick up loot.
            DisarmState prev = DartDataManager.state(mob, STATE_ID, DisarmState.class);
            boolean couldPickUp = prev != null ? prev.couldPickUp : mob.canPickUpLoot();
            // Block ordinary loot pickup; the scramble retrieves the weapon itself.
            mob.setCanPickUpLoot(false);
            DartDataManager.putState(mob, new DisarmState(item.getUUID(), 0, 0, chance, couldPickUp));
            // Infinite duration; removed when the scramble finishes or is cleared.
            mob.addEffect(new MobEffectInstance(holder(),
                    -1, 0, false, false, true), shooter);
            // No attacking while disarmed.
            MobControl.hold(mob, HOLD, MobControl.Hold.NO_ATTACK);
            // Priority-0 goal keeps other goals using the same flags from running.
            addGoal(mob);
            return;
        }
    }

    /** Pops the off-hand item too, when enabled, angled off to one side of the main-hand item. */
    private void popOffhand(ServerLevel level, LivingEntity t, Vec3 dir, double distance) {
        if (!offhand.on() || t.getOffhandItem().isEmpty()) return;
        ItemStack off = t.getOffhandItem().copy();
        t.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // Splay it off to the side of the travel so the two don't occupy the
        // same column of air.
        pop(level, t, off, new Vec3(-dir.z, 0, dir.x).add(dir).normalize(), distance);
    }

    private ItemEntity pop(ServerLevel level, LivingEntity from, ItemStack stack, Vec3 dir, double distance) {
        // The hand is taken as 60% of the box height; a 1.95-tall mob releases from 1.17 blocks
        // up, and that height is fed to the launch solver.
        double handY = from.getY() + from.getBbHeight() * 0.6;
        double vy = 0.30;
        // Solve for the horizontal speed that makes the item come to rest
        // `distance` blocks out, given the upward kick.
        double vh = launchSpeed(distance, handY - from.getY(), vy);
        // The item starts at the edge of the hitbox along dir, half the box width out from the
        // centre.
        ItemEntity item = new ItemEntity(level,
                from.getX() + dir.x * from.getBbWidth() * 0.5, handY,
                from.getZ() + dir.z * from.getBbWidth() * 0.5,
                stack, dir.x * vh, vy, dir.z * vh);
        item.setPickUpDelay(itemPickupDelay.i());
        level.addFreshEntity(item);
        if (popSound.on()) level.playSound(null, from.getX(), handY, from.getZ(),
                FwipSounds.DISARM_POP.get(),
                SoundSource.NEUTRAL, 1f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.CRIT, from.getX(), handY, from.getZ(),
                6, 0.15, 0.1, 0.15, 0.2);
        return item;
    }

    /** Horizontal launch speed, found by bisection, at which an item kicked up at {@code vy0} from {@code height} comes to rest {@code d} blocks away. Uses item-like physics (gravity 0.04, air drag 0.98, ground friction 0.588, bounce ×-0.5). */
    static double launchSpeed(double d, double height, double vy0) {
        double lo = 0;
        double hi = 2;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) * 0.5;
            if (travel(mid, vy0, height) < d) lo = mid; else hi = mid;
        }
        return (lo + hi) * 0.5;
    }

    /** Horizontal distance an item launched at forward speed {@code vh} covers before it comes to rest, with upward speed {@code vy} released from {@code height}. */
    static double travel(double vh, double vy, double height) {
        double x = 0;
        double y = height;
        boolean ground = false;
        // The 400-tick cap bounds the loop even if the item never meets the rest test, so the
        // result is the distance after at most 400 steps.
        for (int i = 0; i < 400; i++) {
            if (!ground || vy > 0) vy -= 0.04;          // gravity, unless resting on the ground
            x += vh;
            y += vy;
            if (y <= 0) { y = 0; ground = true; } else ground = false;
            vh *= ground ? 0.588 : 0.98;                // ground vs air drag
            vy *= 0.98;
            if (ground && vy < 0) vy *= -0.5;           // bounce
            if (ground && Math.abs(vh) < 0.001 && Math.abs(vy) < 0.01) break;
        }
        return x;
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return ParticleTypes.CRIT; }

    /** One tick of the persisted scramble; false when it ends and should be dropped. The mob walks to its weapon and waits {@link #pickupTicks} within reach before taking it back. */
    private boolean scramble(ServerLevel level, Mob mob, DisarmState st) {
        // Re-assert the attack hold (idempotent keyed hold).
        if (!MobControl.isHeld(mob, HOLD)) MobControl.hold(mob, HOLD, MobControl.Hold.NO_ATTACK);
        addGoal(mob);                                        // self-heal across reloads
        // Resolves to null once the item entity is picked up, despawned or not loaded, which ends
        // the scramble without the weapon.
        Entity e = level.getEntity(st.item);
        // The effect was removed after the scramble started: give up.
        boolean cleared = st.scrambling > 1 && !mob.hasEffect(holder());
        if (!cleared && e instanceof ItemEntity item && item.isAlive() && !item.getItem().isEmpty()
                && ++st.scrambling <= giveUpTicks.i()) {
            mob.getLookControl().setLookAt(item, 30f, 60f);

            double dx = item.getX() - mob.getX();
            double dz = item.getZ() - mob.getZ();
            // Reach is measured from the mob's centre, widened by half its width: reach 1.3 and
            // width 0.6 give 1.69 + 0.09 = 1.78, about 1.33 blocks. The item must also be within
            // 1.5 blocks vertically.
            boolean inReach = dx * dx + dz * dz <= reach.d() * reach.d()
                    + mob.getBbWidth() * mob.getBbWidth() * 0.25
                    && Math.abs(item.getY() - mob.getY()) < 1.5;

            if (inReach) {
                // Stand at the weapon for pickupTicks before taking it.
                mob.getNavigation().stop();
                if (st.picking == 0) {
                    level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                            SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.3f, 0.6f);
                }
                if (++st.picking >= pickupTicks.i()) {
                    finish(mob, st, item);
                    return false;
                }
                return true;
            } else {
                // Leaving reach resets the wait, so the full pickupTicks must be spent in one
                // continuous stay.
                st.picking = 0;
            }

            // Re-path every 5 ticks or once the last path has finished.
            if (mob.tickCount % 5 == 0 || mob.getNavigation().isDone()) {
                mob.getNavigation().moveTo(item, scrambleSpeed.d());
            }
            // Both the navigator and the brain's walk and look memories are set, so mobs driven by
            // goals and mobs driven by a brain both head for the weapon.
            mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(item, (float) scrambleSpeed.d(), 0));
            mob.getBrain().setMemory(MemoryModuleType.LOOK_TARGET,
                    new EntityTracker(item, true));
            return true;
        }
        finish(mob, st, null);
        return false;
    }

    private void finish(Mob mob, DisarmState st, @Nullable ItemEntity got) {
        if (got != null) {
            ItemStack stack = got.getItem().copy();
            // The weapon is only equipped if the main hand is still empty; otherwise it stays on
            // the ground. The loot flag, effect, hold and goal are cleared either way.
            if (mob.getMainHandItem().isEmpty()) {
                mob.setItemSlot(EquipmentSlot.MAINHAND, stack);
                mob.setDropChance(EquipmentSlot.MAINHAND, st.dropChance);
                // The stack was copied before the item entity is discarded, so the equipped stack
                // does not belong to the removed entity.
                got.discard();
                mob.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT);
                mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                        SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.6f, 1.0f);
            }
        }
        // Put back exactly what the mob had when it went down — NOT an
        // unconditional true, which would un-lock a mob that could not pick up
        // loot at all before the disarm.
        mob.setCanPickUpLoot(st.couldPickUp);
        mob.removeEffect(holder());
        MobControl.release(mob, HOLD);
        removeGoal(mob);
        mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    // ───────── Goal plumbing (idempotent across save/reload) ─────────

    /** Scramble goal per mob, added at priority 0. */
    private final Map<Mob, ScrambleGoal> goals = new WeakHashMap<>();

    private void addGoal(Mob mob) {
        if (goals.containsKey(mob)) return;
        ScrambleGoal g = new ScrambleGoal();
        goals.put(mob, g);
        mob.getGoalSelector().addGoal(0, g);
    }

    private void removeGoal(Mob mob) {
        ScrambleGoal g = goals.remove(mob);
        if (g != null) mob.getGoalSelector().removeGoal(g);
    }

    @Override public void effectEnded(ServerLevel level, LivingEntity e) {
        // Only mobs with a scramble state are restored; the weapon is left wherever it lies.
        DisarmState st = DartDataManager.state(e, STATE_ID, DisarmState.class);
        if (st == null) return;
        if (e instanceof Mob mob) {
            // The state is removed first, so no further scramble tick runs finish() for this
            // disarm.
            DartDataManager.removeState(e, STATE_ID);
            mob.setCanPickUpLoot(st.couldPickUp);
            MobControl.release(mob, HOLD);
            removeGoal(mob);
        }
    }

    /** Whether the entity has a pending disarm scramble state. */
    public boolean isScrambling(LivingEntity e) {
        return DartDataManager.state(e, STATE_ID, DisarmState.class) != null;
    }

    public @Nullable DisarmState scrambleOf(LivingEntity e) {
        return DartDataManager.state(e, STATE_ID, DisarmState.class);
    }

    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter,
                                             int ticks, int stacks) {
        if (target.level() instanceof ServerLevel sl) {
            disarm(sl, target, Vec3.ZERO, FwipRandom.get(sl), shooter);
        }
    }

    @Override public void clearEffect(LivingEntity target) {
        // End the scramble in place without retrieving the weapon.
        target.removeEffect(holder());
        // Removing the effect first and then calling effectEnded() drops the state, so the weapon
        // is never handed back.
        if (target.level() instanceof ServerLevel sl) effectEnded(sl, target);
    }

    /**
     * Always-running goal that claims MOVE, LOOK and JUMP, so other goals
     * using those flags stay idle while the mob scrambles.
     */
    private static final class ScrambleGoal extends Goal {
        ScrambleGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override public boolean canUse() { return true; }

        @Override public boolean canContinueToUse() { return true; }
    }
}
