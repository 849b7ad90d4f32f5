package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.souls.Later;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Knockback Bank.</b> While the effect lasts, every knockback the host would take is
 * cancelled and deposited instead. Each deposit adds its power to the total and its
 * power-weighted push direction to a running sum. Withdrawing releases the whole balance
 * at once as a launch along that summed direction, and a counter entity next to the host
 * shows the balance.
 */
public final class KnockbackBankDart extends DartBehavior {

    /**
     * 600 ticks is 30 seconds.
     */
    public final ConfigValue.Int duration = cfg.ticks("duration", 600);
    private final ConfigSpec.Builder bankCfg = cfg.section("bank");
    /**
     * Only scales the balance shown as blocks. The launch speed itself comes from the raw total.
     */
    public final ConfigValue.Dbl blocksPerKnockback =
            bankCfg.number("blocksPerKnockback", 8, 0.1, 64, ConfigValue.Unit.BLOCKS);
    /**
     * Caps the horizontal launch speed. At 0 a withdrawal adds no horizontal push, though the
     * balance is still cleared.
     */
    public final ConfigValue.Dbl maxSpeed =
            bankCfg.number("maxSpeed", 6, 0, 64, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl maxLift =
            bankCfg.number("maxLift", 0.4, 0, 8, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Bool payOnClose = bankCfg.bool("payOnClose", true);
    /** Whether shots may press the bank's button. */
    public final ConfigValue.Bool shotsPress =
            bankCfg.bool("shotsPressTheButton", true);

    private final ConfigSpec.Builder counterCfg = cfg.section("counter");
    public final ConfigValue.Dbl counterGap =
            counterCfg.number("counterGap", 0.35, 0, 8, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Dbl hoverHeight =
            counterCfg.number("hoverHeight", 0.3, 0, 8, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Dbl followSpeed =
            counterCfg.number("followSpeed", 0.35, 0.01, 1, ConfigValue.Unit.NONE);
    public final ConfigValue.Dbl shakeAt = counterCfg.blocks("shakeAt", 5);
    public final ConfigValue.Dbl rattleAt = counterCfg.blocks("rattleAt", 15);

    public final ConfigValue.Bool bankSounds = cfg.section("feedback").bool("bankSounds", true);

    /**
     * Set by the last constructed instance. get() falls back to the registry until one exists.
     */
    private static @Nullable KnockbackBankDart instance;

    public KnockbackBankDart() {
        super(DartTypes.KNOCKBACK_BANK);
        registerEffect(MobEffectCategory.HARMFUL, 0xD4A93A);
        instance = this;

        // Knockback on a host with an open account becomes a deposit and is cancelled.
        FwipServerHooks.onKnockback((entity, attacker, kb) -> {
            // Returning kb unchanged lets the knockback happen as normal. Returning null cancels
            // it.
            if (!(entity.level() instanceof ServerLevel level) || effectHolder() == null
                    || !entity.hasEffect(effectHolder())) return kb;
            BankAccount acc = account(entity);
            // An effect with no account lets knockback through untouched.
            if (acc == null) return kb;
            deposit(level, entity, acc, kb.strength(), kb.ratioX(), kb.ratioZ());
            return null;
        });

        // On death the bank closes a tick later without paying out.
        FwipServerHooks.onDeath((e, source) -> {
            if (e.level() instanceof ServerLevel level && account(e) != null) {
                // Checked a tick later, so a host that is alive again by then keeps its bank.
                Later.run(level, 1, () -> {
                    if (e.isDeadOrDying() || e.isRemoved()) close(level, e, false);
                });
            }
            return true;
        });
    }

    public static KnockbackBankDart get() {
        return instance != null ? instance : (KnockbackBankDart) DartBehaviors.get(DartTypes.KNOCKBACK_BANK);
    }

    // --- Opening ------------------------------------------------------------

    @Override
    public void onHitEntity(DartHit hit) {
        if (ItemsUtil.playerImmune(this, hit)) return;
        // Only mobs can hold a bank through a hit. Players cannot be hosts this way.
        if (!(hit.target() instanceof Mob mob) || !mob.isAlive()) return;
        open(hit.level(), mob, hit.shooter(), hit.duration(duration.i()));
    }

    /** Opens (or extends) a bank on the target and its counter prop. */
    public void open(ServerLevel level, LivingEntity host, @Nullable Entity shooter, int ticks) {
        BankAccount acc = account(host);
        // An existing account is kept, with its balance and the side chosen when it was first
        // opened.
        if (acc == null) {
            acc = new BankAccount(sideFor(host, shooter));
            DartDataManager.putState(host, acc);
        }
        // Adding the effect again updates the duration to the given ticks.
        host.addEffect(new MobEffectInstance(
                effectHolder(), ticks, 0, false, true, true), shooter);
        // Spawn the counter if the host does not have one yet.
        BankCounterEntity counter = BankCounterEntity.of(host);
        if (counter == null) {
            counter = BankCounterEntity.open(level, host, acc.side);
            if (bankSounds.on()) {
                ItemsUtil.sound(level, counter.position(), ItemsSounds.BANK_OPEN.get(),
                        host.getSoundSource(), 1.0F, 1.0F);
            }
        }
        counter.update(level, acc);
    }

    /**
     * Angle of the side of the host facing away from the shooter, or of the host's own
     * facing when there is no shooter or it stands at the same spot.
     */
    static float sideFor(LivingEntity host, @Nullable Entity shooter) {
        Vec3 d = shooter != null
                ? host.position().subtract(shooter.position())
                : Vec3.directionFromRotation(0, host.getYRot());
        // Below 0.001 blocks of horizontal separation, the direction from the shooter is not
        // reliable.
        if (d.horizontalDistanceSqr() < 1.0E-6) {
            d = Vec3.directionFromRotation(0, host.getYRot());
        }
        // An angle in radians: a direction of (0, 0, -1) gives 0 and (1, 0, 0) gives π/2.
        return (float) Math.atan2(d.x, -d.z);
    }

    /** Restores the account and the counter prop when the effect resumes. */
    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        if (!(e.level() instanceof ServerLevel level)) return;
        BankAccount acc = account(e);
        if (acc == null) {
            acc = new BankAccount(sideFor(e, null));
            DartDataManager.putState(e, acc);
        }
        BankCounterEntity counter = BankCounterEntity.of(e);
        if (counter == null) counter = BankCounterEntity.open(level, e, acc.side);
        counter.update(level, acc);
    }

    /** Once a second, brings the counter back if a living host has lost it. */
    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // 20 ticks is one second.
        return tickCount % 20 == 0;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity host, int amplifier) {
        if (host.isAlive() && BankCounterEntity.of(host) == null) {
            effectResumed(host, amplifier);
        }
    }

    // --- Events -------------------------------------------------------------

    /** Adds an intercepted knockback to the balance: its power, reduced by knockback
     *  resistance, along the direction the knockback would have pushed the host. */
    public void deposit(ServerLevel level, LivingEntity host, BankAccount acc,
                        double strength, double ratioX, double ratioZ) {
        // Respect knockback resistance on the way in: immovable things add nothing.
        double power = strength * (1 - host.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (power <= 1.0E-6) return;

        double len = Math.sqrt(ratioX * ratioX + ratioZ * ratioZ);
        double px;
        double pz;
        if (len < 1.0E-5) {
            // No direction given, so pick one at random.
            double angle = FwipRandom.get(level).nextDouble() * Math.PI * 2;
            px = Math.cos(angle);
            pz = Math.sin(angle);
        } else {
            // Knockback pushes opposite its ratio vector, so negating it gives the real push
            // direction.
            px = -ratioX / len;
            pz = -ratioZ / len;
        }

        // The total adds up magnitudes while x and z add up vectors. Opposing hits cancel in
        // direction but never in total.
        acc.total += power;
        acc.x += px * power;
        acc.z += pz * power;
        // Stored as the fallback direction for when the summed vector cancels out.
        acc.lastX = px;
        acc.lastZ = pz;
        acc.deposits++;

        BankCounterEntity counter = BankCounterEntity.of(host);
        if (counter != null) counter.deposited(level, acc, balanceBlocks(acc));
    }

    /** What the current balance buys as horizontal knockback, in blocks. */
    public double balanceBlocks(BankAccount acc) {
        // A total of 0.5 with the default 8 blocks per knockback reads as 4 blocks.
        return acc.total * blocksPerKnockback.d();
    }

    public double balanceBlocks(LivingEntity host) {
        BankAccount acc = account(host);
        return acc == null ? 0 : balanceBlocks(acc);
    }

    /**
     * Presses the button: releases the whole balance as a launch along the summed
     * deposit direction. Horizontal speed is the total, {@code maxSpeed} at most; a host
     * on the ground also gets lift, capped by {@link #maxLift}. Returns false when there
     * is nothing to pay out or the host is dead.
     */
    public boolean withdraw(ServerLevel level, LivingEntity host, @Nullable Entity by) {
        BankAccount acc = account(host);
        BankCounterEntity counter = BankCounterEntity.of(host);
        if (acc == null || acc.total <= 1.0E-6 || !host.isAlive()) {
            if (counter != null) counter.pressedEmpty(level);
            return false;
        }

        // A total of 10 with a maxSpeed of 6 launches at 6 blocks per tick.
        double speed = Math.min(acc.total, maxSpeed.d());
        // If the deposits cancel each other out, use the last deposit's direction.
        double hx = acc.x;
        double hz = acc.z;
        double h = Math.sqrt(hx * hx + hz * hz);
        // The threshold grows with the total: a total of 50 needs a sum below 0.005 to count as
        // cancelled.
        if (h < 1.0E-4 * Math.max(1, acc.total)) {
            hx = acc.lastX;
            hz = acc.lastZ;
            h = Math.sqrt(hx * hx + hz * hz);
        }
        if (h < 1.0E-9) {
            // No direction left at all: default to +Z.
            hx = 0;
            hz = 1;
            h = 1;
        }
        double dx = hx / h;
        double dz = hz / h;

        Vec3 dm = host.getDeltaMovement();
        // Only a grounded host gets lift; an airborne one keeps its vertical speed.
        double lift = host.onGround()
                ? Math.min(maxLift.d(), dm.y / 2 + speed) : dm.y;
        // Existing horizontal motion is halved, then the launch is added on top.
        host.setDeltaMovement(dm.x / 2 + dx * speed, lift, dm.z / 2 + dz * speed);
        // Pushes the new velocity to clients on the next update.
        host.needsSync = true;

        // Must be read before clear(), which zeroes the total.
        double blocks = balanceBlocks(acc);
        acc.clear();
        if (counter != null) counter.withdrew(level, acc, blocks, new Vec3(dx, 0, dz), by);
        if (bankSounds.on()) {
            ItemsUtil.sound(level, host.position(), ItemsSounds.BANK_LAUNCH.get(),
                    host.getSoundSource(), 1.2F,
                    Mth.clamp(1.3F - (float) (speed / Math.max(0.1, maxSpeed.d())) * 0.6F,
                            0.6F, 1.4F));
        }
        return true;
    }

    /**
     * Closes the bank: pays out the balance if asked, the host is alive and
     * {@code payOnClose} is on, then closes the counter and drops the account.
     */
    public void close(ServerLevel level, LivingEntity host, boolean pay) {
        // Only the natural end of the effect asks for payment. Death and clearEffect pass false.
        if (pay && host.isAlive() && payOnClose.on()) {
            withdraw(level, host, null);
        }
        BankCounterEntity counter = BankCounterEntity.of(host);
        // The flag tells the counter whether the host is no longer alive.
        if (counter != null) counter.close(level, !host.isAlive());
        // This key must match the one used in account().
        DartDataManager.removeState(host, "fwip:knockback_bank_account");
    }

    @Nullable
    public static BankAccount account(LivingEntity host) {
        return DartDataManager.state(host, "fwip:knockback_bank_account", BankAccount.class);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        close(level, e, true);
    }

    // --- Ability ------------------------------------------------------------

    @Override
    public boolean endPuff() {
        return false;
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return ItemsParticles.BANK_COIN.get();
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target.level() instanceof ServerLevel level)
            open(level, target, shooter, ticks);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        // Clearing the effect closes the bank without a payout.
        if (target.level() instanceof ServerLevel level) close(level, target, false);
    }

    @Override
    public boolean trigger(LivingEntity target) {
        // False when there is no server level or nothing to pay out.
        return target.level() instanceof ServerLevel level && withdraw(level, target, null);
    }
}
