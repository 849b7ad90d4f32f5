/*
 * Creates and launches dart entities from a player's blowgun, from a dispenser, or from one point
 * aimed at another. A blowgun shot first finds ammo and checks the registered vetoes. It then
 * builds the dart, applies the blowgun's damage bonus, speed and pickup rule, and lets the dart's
 * behavior react before spawning. Only then does it spend ammo, air, cooldown and durability and
 * play the puff. The vetoes live in a static list shared by all callers, and any one returning
 * true blocks a shot. fromDispenser returns its dart unspawned, while fireAt adds it to the level.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.advancement.FwipTriggers;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.item.DartAmmo;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Puffing a dart out: from a blowgun, a dispenser, or at a given target.
 */
public final class DartShots {

    private DartShots() {}

    /**
     * Vetoes are only ever added, and they are checked in the order added.
     */
    private static final List<Predicate<Player>> FIRE_VETOES = new ArrayList<>();

    public static void addFireVeto(Predicate<Player> veto) {
        FIRE_VETOES.add(veto);
    }

    /**
     * Checking stops at the first veto returning true; with no vetoes registered, firing is always
     * allowed.
     */
    public static boolean mayFire(Player player) {
        for (Predicate<Player> veto : FIRE_VETOES) {
            if (veto.test(player)) {
                return false;
            }
        }
        return true;
    }

    /** A puff of that dart out of a blowgun: ammo hunted and spent, cooldown, breath-cost, sounds & particles. */
    public static void fireFromBlowgun(ServerLevel level, Player player, ItemStack blowgun, BlowgunTier tier,
            boolean longBreath, boolean underwater) {
        DartAmmo.Ammo ammo = DartAmmo.find(player);
        // Missing ammo and a veto are handled alike: only the empty sound plays, and nothing is
        // spent.
        if (ammo == null || !mayFire(player)) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    FwipSounds.BLOWGUN_EMPTY.get(), SoundSource.PLAYERS, 0.6F, 1.0F);
            return;
        }
        ItemStack single = ammo.single();
        DartEntity dart = new DartEntity(level, player, single, blowgun);
        dart.setLongBreath(longBreath);
        dart.setDamageBonus(BlowgunItem.damageBonus(level, blowgun, tier, longBreath));
        // Creative players or creative-sourced ammo make the dart creative-only, so dropAsItem
        // never returns it as an item.
        if (player.hasInfiniteMaterials() || ammo.source() == DartAmmo.Source.CREATIVE) {
            dart.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        }
        float speed = (float) BlowgunItem.speed(level, blowgun, tier, longBreath, underwater);
        dart.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, speed,
                CoreValues.Firing.INACCURACY.f());
        // onFired runs before the dart is added to the level.
        DartBehaviors.get(dart.dartType()).onFired(dart, player);
        level.addFreshEntity(dart);
        // Ammo is spent only after the dart is spawned.
        DartAmmo.consume(player, ammo);

        if (underwater) {
            // firing under water costs air.
            int cost = CoreValues.Firing.UNDERWATER_AIR_COST.i() * 30;
            player.setAirSupply(Math.max(-19, player.getAirSupply() - cost));
        }

        // a cooldown on the blowgun itself.
        player.getCooldowns().addCooldown(blowgun,
                BlowgunItem.cooldown(level, blowgun, tier, longBreath));
        // Compares by stack identity. A blowgun that is not this exact main-hand stack is charged
        // to the off hand.
        EquipmentSlot slot = player.getMainHandItem() == blowgun ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        blowgun.hurtAndBreak(1, player, slot);
        puff(level, player, longBreath);
        player.awardStat(Stats.ITEM_USED.get(blowgun.getItem()));
        if (longBreath && player instanceof ServerPlayer sp) {
            FwipTriggers.LONG_BREATH.get().trigger(sp);
        }
    }

    /** The puff of breath out of the blowgun's barrel: the fire sound and the particles. */
    public static void puff(ServerLevel level, LivingEntity shooter, boolean longBreath) {
        Vec3 look = shooter.getLookAngle();
        // a little ahead of and below the eyes, where the barrel ends.
        Vec3 mouth = shooter.getEyePosition().add(look.scale(0.8)).add(0.0, -0.1, 0.0);
        // Pitch is 0.9 to 1.1, shifted down by 0.15 for a long breath, giving 0.75 to 0.95.
        float pitch = 0.9F + FwipRandom.get(level).nextFloat() * 0.2F + (longBreath ? -0.15F : 0.0F);
        if (SystemValues.FiringSwitches.PUFF_SOUND.on()) {
            level.playSound(null, mouth.x, mouth.y, mouth.z,
                    longBreath ? FwipSounds.BLOWGUN_LONG_BREATH.get() : FwipSounds.BLOWGUN_PUFF.get(),
                    SoundSource.PLAYERS, 1.0F, pitch);
        }
        int particles = CoreValues.Firing.PUFF_PARTICLES.i();
        // A config count of zero or less turns the particles off, while the sound may still play.
        if (particles > 0) {
            level.sendParticles(FwipParticles.PUFF.get(), mouth.x, mouth.y, mouth.z, particles, 0.03, 0.03, 0.03, 0.02);
        }
    }

    /**
     * The dart a dispenser fires: no shooter, and always allowed to be picked up.
     */
    public static DartEntity fromDispenser(ServerLevel level, Position pos, Direction facing, ItemStack stack) {
        // Uses a single-item copy, so the dispenser's stack is left as it is.
        DartEntity dart = new DartEntity(level, pos.x(), pos.y(), pos.z(), stack.copyWithCount(1));
        dart.fromDispenser = true;
        dart.pickup = AbstractArrow.Pickup.ALLOWED;
        // Aimed along the facing, with 0.1 added upward and a fixed inaccuracy of 6.0. The dart is
        // returned without being added to the level.
        dart.shoot(facing.getStepX(), facing.getStepY() + 0.1F, facing.getStepZ(),
                CoreValues.Firing.DISPENSER_SPEED.f(), 6.0F);
        return dart;
    }

    /** Fires a dart from one point straight toward another, with no inaccuracy. */
    public static DartEntity fireAt(ServerLevel level, Vec3 from, Vec3 to, @Nullable LivingEntity owner,
            ItemStack stack, boolean longBreath, double speed) {
        // setPos then places the dart at the starting point whichever constructor was used.
        DartEntity dart = owner != null
                ? new DartEntity(level, owner, stack.copyWithCount(1), null)
                : new DartEntity(level, from.x, from.y, from.z, stack.copyWithCount(1));
        dart.setPos(from);
        dart.setLongBreath(longBreath);
        // The long-breath bonus comes straight from the config here, not from any blowgun; without
        // long breath the bonus is left unset.
        if (longBreath) dart.setDamageBonus(CoreValues.LongBreath.DAMAGE_BONUS.d());
        Vec3 delta = to.subtract(from);
        // Speed is scaled by the long-breath multiplier, so 1.5 with a multiplier of 1.2 gives
        // 1.8. Zero inaccuracy sends the dart straight along the delta toward the target.
        dart.shoot(delta.x, delta.y, delta.z, (float) (speed * (longBreath ? CoreValues.LongBreath.SPEED_MULTIPLIER.d() : 1.0)), 0.0F);
        level.addFreshEntity(dart);
        return dart;
    }
}
