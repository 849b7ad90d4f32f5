package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sucks small, weak mobs into a pocketed dart item and releases them where a carrying dart hits.
 * Players and mobs that can't be pocketed are slowed instead.
 */
public final class PocketDart extends DartBehavior {
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SWIRL =
            FwipParticles.simple("pocket_swirl");

    /** Scale modifier id applied while a mob is being pocketed. */
    private static final Identifier SHRINK = Fwip.id("pocket_shrink");

    /** The suck-in hold, in the shared MobControl table. */
    private static final String HOLD = "fwip:pocket_suck";

    private final ConfigSpec.Builder pocketCfg = cfg.section("pocketing");
    private final ConfigValue.Bool pockets = pocketCfg.bool("pocketsSmallMobs", true);
    private final ConfigValue.Dbl maxSize = pocketCfg.blocks("maxHitbox", 1.0);
    private final ConfigValue.Dbl maxHealth = pocketCfg.health("maxHealth", 20.0);
    private final ConfigValue.Bool othersPets = pocketCfg.bool("pocketsOtherPlayersPets", true);
    private final ConfigValue.Int suckTicks = pocketCfg.integer(
            "suckTicks", 8, 1, 60, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder slowCfg = cfg.section("slowness");
    private final ConfigValue.Int slowTicks = slowCfg.ticks("slownessDuration", 60);
    private final ConfigValue.Int playerSlowTicks = slowCfg.ticks("playerSlownessDuration", 30);
    private final ConfigValue.Int slowAmplifier = slowCfg.integer(
            "slownessAmplifier", 0, 0, 255);

    private final ConfigValue.Bool popSound = cfg.section("feedback").bool("popSound", true);

    /** Mobs mid-suck, with the snapshot taken when the suck started. */
    private final Map<Mob, Suck> sucking = new IdentityHashMap<>();

    /**
     * A mob mid-suck. {@code barbed} is taken from the hit at suck time and applied to the
     * resulting pocketed dart.
     */
    private record Suck(Vec3 from, Vec3 into, long start, float yaw0, boolean barbed) {}

    public PocketDart() {
        super(DartTypes.POCKET);
        FwipServerHooks.onLevelTick(this::tickSucking);
        // While a mob is tracked, the hurt hook returns −1 in place of the incoming amount; every
        // other target keeps its amount.
        FwipServerHooks.onHurt((target, source, amount) ->
                target instanceof Mob m && sucking.containsKey(m) ? -1.0f : amount);
        // A mob leaving the level mid-suck is dropped from tracking and restored to normal.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof Mob m && sucking.remove(m) != null) unshrink(m);
        });
        // Cleared on server stop so that no Mob references outlive the server.
        FwipServerHooks.onServerStopped(s -> sucking.clear());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        ItemStack carried = carried(hit.dart());
        if (carried != null) {
            // A carrying dart releases its mob beside whoever got hit.
            Vec3 side = t.position().add(Trap2Util.flatDir(t.position(),
                    hit.shooter() != null ? hit.shooter().position() : t.position().add(1, 0, 0))
                    .scale(t.getBbWidth() * 0.5 + 0.6));
            // The reference point is the shooter, or one block along +X when there is none. The
            // mob lands half the target's width plus 0.6 away, e.g. 0.9 for a 0.6-wide target.
            release(hit.level(), carried, side, hit.shooter());
            return;
        }
        // This check comes after the release branch, so a carrying dart still lets its mob out
        // when the target is already dead.
        if (!t.isAlive()) return;

        // Players are slowed, never pocketed.
        if (t instanceof Player) {
            // Players always get the fixed playerSlownessDuration rather than the hit-adjusted
            // duration used for mobs.
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, playerSlowTicks.i(),
                    slowAmplifier.i()), hit.shooter());
            return;
        }

        if (t instanceof Mob mob && canPocket(mob) && petAllowed(mob, hit.shooter())) {
            startSuck(hit.level(), mob, hit.pos(), hit.barbed());
            return;
        }
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, hit.duration(slowTicks.i()),
                slowAmplifier.i()), hit.shooter());
    }

    @Override
    public boolean sticks(DartHit hit) {
        // A dart hitting a mob that is already mid-suck doesn't stick.
        boolean collect = hit.target() instanceof Mob m && sucking.containsKey(m);
        // A hit on a mob mid-suck does not stick; every other hit does.
        return !collect;
    }

    /** Other players' tames only with the override on. Your own pets (and ownerless tames)
     *  are always fair game. */
    private boolean petAllowed(Mob mob, @Nullable Entity shooter) {
        if (othersPets.on() || !(mob instanceof OwnableEntity own)) return true;
        var ref = own.getOwnerReference();
        // An ownerless tame has no owner reference and is allowed. An owned one is refused when
        // there is no shooter.
        return ref == null || (shooter != null && ref.getUUID().equals(shooter.getUUID()));
    }

    public boolean canPocket(Mob mob) {
        // The sucking check stops a second hit from restarting a suck that is already under way.
        if (!pockets.on() || !mob.isAlive() || mob instanceof TemporaryEntity
                || DartHit.isBoss(mob) || sucking.containsKey(mob)) return false;
        // The 1e-4 slack lets a hitbox or health exactly at the configured limit pass despite
        // float rounding.
        double size = maxSize.d() + 1.0e-4;
        return mob.getBbWidth() <= size
                && mob.getBbHeight() <= size
                && mob.getMaxHealth() <= maxHealth.d() + 1.0e-4;
    }

    // ---------- suck-in charge ----------

    private void startSuck(ServerLevel level, Mob mob, Vec3 into, boolean barbed) {
        // Free the mob from riders, vehicles and leashes before holding it.
        mob.ejectPassengers();
        mob.stopRiding();
        if (mob.isLeashed()) mob.dropLeash();
        // Target point: the hit spot, slightly lowered but never below the mob's feet.
        Vec3 point = new Vec3(into.x, Math.max(mob.getY(), into.y - 0.1), into.z);
        // The target y is the hit height minus 0.1, but never below the feet. With feet at 64 and
        // a hit at 64.05, the value 63.95 is raised to 64.
        sucking.put(mob, new Suck(mob.position(), point, level.getGameTime(), mob.getYRot(), barbed));
        MobControl.hold(mob, HOLD, MobControl.Hold.FROZEN);
        mob.setNoGravity(true);    // keep the mob on its scripted path
        if (popSound.on()) level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                FwipSounds.POCKET_POP.get(), SoundSource.NEUTRAL, 0.6f, 0.7f);
    }

    private void tickSucking(ServerLevel level) {
        if (sucking.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Map.Entry<Mob, Suck>> it = sucking.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Mob, Suck> en = it.next();
            Mob mob = en.getKey();
            // The hook runs once per level, and a mob is advanced only by its own level's tick and
            // game time.
            if (mob.level() != level) continue;
            Suck s = en.getValue();
            if (mob.isRemoved() || !mob.isAlive()) {
                // Dead or removed mid-suck: stop tracking and undo the shrink and hold.
                it.remove();
                unshrink(mob);
                continue;
            }
            int total = suckTicks.i();
            // Progress runs from 0 to 1 over suckTicks and stays at 1 once reached. For example,
            // with 8 ticks and 4 elapsed, p is 0.5 and e = p³ is 0.125.
            float p = Mth.clamp((float) (now - s.start()) / total, 0f, 1f);
            float e = p * p * p;   // accelerating

            // Scale falls from 1 toward 0.08; at e 0.125 it is 1 − 0.115 = 0.885.
            shrinkTo(mob, 1.0 - 0.92 * e);   // ends at 0.08x size
            // Moving by e rather than p keeps the mob near its start early on and pulls it in fast
            // at the end.
            Vec3 at = s.from().lerp(s.into(), e);
            mob.setPos(at.x, at.y, at.z);
            mob.setDeltaMovement(Vec3.ZERO);
            float yaw = s.yaw0() + 540f * e;   // 1.5 spins while it shrinks
            mob.setYRot(yaw);
            mob.setYHeadRot(yaw);
            mob.yBodyRot = yaw;

            swirl(level, mob, s, p);

            if (p >= 1f) {
                // Removed through the iterator before finish() runs. finish() discards the mob, so
                // if that triggers the leave hook, the hook finds no entry. The mob is then not
                // unshrunk twice, and the map is not changed behind the iterator.
                it.remove();
                finish(level, mob, s);
            }
        }
    }

    /** Swirl particles circling the mob's center, tightening as the suck progresses. */
    private void swirl(ServerLevel level, Mob mob, Suck s, float p) {
        // The radius shrinks from 0.8 × width + 0.4 down to 0.1. For a 0.6-wide mob that is 0.88
        // at p 0 and 0.1 at p 1.
        double r = (1.0 - p) * (mob.getBbWidth() * 0.8 + 0.3) + 0.1;
        double cy = mob.getY() + mob.getBbHeight() * 0.5;
        for (int i = 0; i < 3; i++) {
            // Three arms sit 120° apart and turn 0.9 rad per game tick. With a count of 0, the
            // particle offsets are sent as motion: the tangent (−sin a, cos a) at 0.15 plus a 0.08
            // pull toward the centre.
            double a = level.getGameTime() * 0.9 + i * (Math.PI * 2 / 3);
            double x = mob.getX() + Math.cos(a) * r;
            double z = mob.getZ() + Math.sin(a) * r;
            // Tangential throw: sweeps around the mob rather than stabbing at it.
            level.sendParticles(SWIRL.get(), x, cy + (i - 1) * 0.12 * (1f - p), z,
                    0, -Math.sin(a) * 0.15 - Math.cos(a) * 0.08, 0, Math.cos(a) * 0.15 - Math.sin(a) * 0.08, 1);
        }
    }

    private static void shrinkTo(Mob mob, double factor) {
        AttributeInstance inst = mob.getAttribute(Attributes.SCALE);
        if (inst == null) return;
        // The previous tick's modifier is dropped first, because a modifier with the same id can't
        // be added twice.
        inst.removeModifier(SHRINK);
        // ADD_MULTIPLIED_TOTAL with an amount of factor − 1 multiplies the total scale by factor;
        // a factor of 0.5 gives −0.5 and halves it.
        inst.addTransientModifier(new AttributeModifier(
                SHRINK, factor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void unshrink(Mob mob) {
        AttributeInstance inst = mob.getAttribute(Attributes.SCALE);
        if (inst != null) inst.removeModifier(SHRINK);
        // Every unshrink site ends the suck: finish(), death mid-hold, and the leave path —
        // so the hold releases here.
        com.milelor.fwip.ai.MobControl.release(mob, HOLD);
        mob.setNoGravity(false);
    }

    private void finish(ServerLevel level, Mob mob, Suck s) {
        // Unshrink first so the saved snapshot has gravity back on and the hold released.
        unshrink(mob);
        mob.setPos(s.from().x, s.from().y, s.from().z);   // park before the snapshot reads position
        mob.setYRot(s.yaw0());
        var data = Trap2Util.forRespawn(Trap2Util.save(mob));
        ItemStack stack = new ItemStack(FwipItems.POCKETED_DART.get());
        stack.set(FwipComponents.POCKETED_MOB.get(),
                TypedEntityData.of(mob.getType(), data));
        if (s.barbed()) DartItem.barb(stack);   // the snapshot, not the dropped item — see Suck
        Vec3 c = s.into();
        // Discarded only after the snapshot and the drop point have been taken.
        mob.discard();
        ItemEntity item = new ItemEntity(level, c.x, c.y + 0.1, c.z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        if (popSound.on()) level.playSound(null, c.x, c.y, c.z, FwipSounds.POCKET_POP.get(),
                SoundSource.NEUTRAL, 1.0f, 1.2f + FwipRandom.get(level).nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.POOF, c.x, c.y + 0.2, c.z, 6, 0.1, 0.1, 0.1, 0.03);
        level.sendParticles(SWIRL.get(), c.x, c.y + 0.2, c.z, 6, 0.15, 0.15, 0.15, 0.04);
    }

    public boolean isSucking(Mob mob) {
        return sucking.containsKey(mob);
    }

    // ---------- break & release ----------

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ItemStack carried = carried(hit.dart());
        if (carried == null) return BlockOutcome.STICK;   // an empty dart stabs and sticks
        ServerLevel level = hit.level();
        BlockPos cell = hit.adjacent();
        // The mob is released at the bottom centre of the adjacent cell.
        Vec3 at = Vec3.atBottomCenterOf(cell);
        release(level, carried, at, hit.shooter());
        // Drop a plain pocket dart (keeping its barb) when the dart could be picked up.
        ItemStack empty = new ItemStack(FwipItems.dart(DartTypes.POCKET));
        if (DartItem.isBarbed(carried)) DartItem.barb(empty);
        // The plain dart drops only when pickup is ALLOWED; otherwise the dart is consumed and
        // nothing is left behind.
        if (hit.dart() != null && hit.dart().pickup == AbstractArrow.Pickup.ALLOWED) {
            Vec3 l = hit.location();
            ItemEntity item = new ItemEntity(level, l.x, l.y, l.z, empty);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
        return BlockOutcome.CONSUMED;
    }

    private static @Nullable ItemStack carried(@Nullable DartEntity dart) {
        if (dart == null) return null;
        ItemStack s = dart.getPickupItemStackOrigin();
        // Only a stack holding a pocketed mob counts as carried; an empty pocket dart gives null.
        return s.has(FwipComponents.POCKETED_MOB.get()) ? s : null;
    }

    /**
     * Spawns the mob stored in a pocketed dart near {@code at}, on a standable spot within 3
     * blocks when one is found. Returns the entity, or null when the stack holds no mob, the
     * entity can't be created, or it fails to be added to the level.
     */
    public static @Nullable Entity release(ServerLevel level, ItemStack pocketed, Vec3 at,
                                           @Nullable Entity shooter) {
        TypedEntityData<EntityType<?>> data =
                pocketed.get(FwipComponents.POCKETED_MOB.get());
        if (data == null) return null;
        Entity e;
        // The collector gathers problems while the entity loads and is closed as soon as creation
        // ends.
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(() -> "pocketed_dart", Fwip.LOGGER)) {
            e = EntityType.create(data.type(),
                    TagValueInput.create(reporter, level.registryAccess(),
                            Trap2Util.forRespawn(data.copyTagWithoutId())),
                    level, EntitySpawnReason.TRIGGERED).orElse(null);
        }
        if (e == null) return null;
        // At least one block, rounded up: a height of 0.9 needs 1 and 1.95 needs 2.
        int h = Math.max(1, Mth.ceil(e.getBbHeight()));
        BlockPos spot = Trap2Util.standSpot(level, BlockPos.containing(at), 3, h);
        // When no spot is found within 3 blocks, the raw point is used.
        Vec3 pos = spot != null ? new Vec3(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5) : at;
        e.snapTo(pos.x, pos.y, pos.z, e.getYRot(), e.getXRot());
        e.setDeltaMovement(0.0, 0.25, 0.0);
        // If the spawn fails, the method returns before any sound or particles.
        if (!level.addFreshEntity(e)) return null;
        // This method is static, so the sound setting is read from the registered POCKET behavior;
        // if that isn't a PocketDart, the sound plays.
        if (!(DartBehaviors.get(DartTypes.POCKET) instanceof PocketDart pd) || pd.popSound.on()) {
            level.playSound(null, pos.x, pos.y, pos.z, FwipSounds.POCKET_POP.get(), SoundSource.NEUTRAL,
                    1.0f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
        level.sendParticles(ParticleTypes.POOF, pos.x, pos.y + e.getBbHeight() * 0.5, pos.z,
                8, 0.2, 0.2, 0.2, 0.03);
        level.sendParticles(SWIRL.get(), pos.x, pos.y + e.getBbHeight() * 0.5, pos.z,
                8, 0.25, 0.25, 0.25, 0.05);
        return e;
    }

    // ---------- effect protocol ----------

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return SWIRL.get();
    }

    @Override
    public int defaultDuration() {
        return slowTicks.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, Math.max(0, stacks - 1)), shooter);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        target.removeEffect(MobEffects.SLOWNESS);
    }

    public int suckTicks() {
        return suckTicks.i();
    }
}
