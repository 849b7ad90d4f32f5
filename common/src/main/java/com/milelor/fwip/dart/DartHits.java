/*
 * Decides what happens on the server when a dart strikes an entity or a block. Entity hits and
 * applyDirect follow the same sequence. They check whether the target is affected, let the dart's
 * behavior adjust damage, apply damage and knockback, hand the final result to the behavior, and
 * then decide whether the dart sticks, drops as an item or just goes away. Block hits build a
 * context and leave the outcome entirely to the behavior. Both paths share the helpers for
 * targeting rules, base damage, damage source, sound, particle and item drop.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.advancement.FwipTriggers;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.stuck.BodyParts;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class DartHits {

    private DartHits() {}

    /**
     * Living targets go through the full damage, behavior and sticking path. Other entities take
     * base damage and either return the item or deflect the dart. The dart is discarded on every
     * path except a deflection that leaves it still moving.
     */
    public static void onEntityHit(ServerLevel level, DartEntity dart, EntityHitResult hit) {
        Entity rawTarget = hit.getEntity();
        EnderDragonPart part = rawTarget instanceof EnderDragonPart dragonPart ? dragonPart : null;
        // Dragon parts resolve to the parent mob for targeting and behavior. The part itself is
        // kept so that damage goes to the part and the stuck dart uses part-local placement.
        Entity target = part != null ? part.parentMob : rawTarget;
        Entity shooter = dart.getOwner();
        DartType type = dart.dartType();
        DartBehavior behavior = DartBehaviors.get(type);
        // Uses the normalized velocity when its squared length is above 1.0E-7, otherwise the
        // facing from pitch and yaw. This avoids normalizing a near-zero vector and gives even an
        // almost stopped dart a usable direction.
        Vec3 dir = dart.getDeltaMovement().lengthSqr() > 1.0E-7
                ? dart.getDeltaMovement().normalize()
                : Vec3.directionFromRotation(dart.getXRot(), dart.getYRot());

        if (target instanceof LivingEntity living) {
            // Players who may not harm each other get a deflection, not a hit.
            if (living instanceof Player victim && shooter instanceof Player attacker
                    && victim != attacker && !attacker.canHarmPlayer(victim)) {
                deflect(level, dart, target);
                return;
            }
            // A spared target takes plain base damage and skips the dart's own effects.
            DartHit pre = new DartHit(level, dart, living, shooter, type, dart.isBarbed(),
                    dart.isLongBreath(), hit.getLocation(), dir, 0.0F);
            boolean spared = !affects(living, shooter, behavior);
            // Blocking is checked only on affected targets. A blocked hit still goes through
            // impactDamage but skips beforeDamage, and later gets controlBlocked instead of
            // onHitEntity.
            boolean blocked = !spared && pre.controlBlocked();
            if (!blocked && !spared) {
                behavior.beforeDamage(pre);
            }
            float damage = spared ? baseDamage(dart) : behavior.impactDamage(pre, baseDamage(dart));
            // The multiplier applies even to spared targets; for example, base 2.0 with a
            // multiplier of 0.5 deals 1.0.
            damage *= behavior.impactDamageMultiplier.f();

            Entity struck = part != null ? part : living;
            // Zero or negative damage counts as a hit without calling hurtServer, so a harmless
            // dart still runs its effects and may stick. A positive amount that hurtServer refuses
            // deflects the dart instead.
            boolean hurt = damage <= 0.0F || struck.hurtServer(level, damageSource(level, dart, shooter), damage);
            if (!hurt) {
                if (!blocked && !spared) behavior.damageRefused(pre);
                deflect(level, dart, struck);
                return;
            }
            // No knockback for zero damage or for dragon parts, so the parent is not pushed by a
            // part hit.
            if (damage > 0 && part == null) {
                living.knockback(CoreValues.Firing.KNOCKBACK.d(), -dir.x, -dir.z,
                        damageSource(level, dart, shooter), damage);
            }
            if (shooter instanceof LivingEntity livingShooter) {
                livingShooter.setLastHurtMob(living);
            }
            if (shooter instanceof ServerPlayer playerShooter && playerShooter != living) {
                FwipTriggers.DART_HIT.get().trigger(playerShooter);
            }
            // vanilla hit confirmation sound for player hits, only if the hit sound is on.
            if (living instanceof Player && shooter instanceof ServerPlayer hitShooter
                    && hitShooter != living && !dart.isSilent()) {
                if (SystemValues.FiringSwitches.HIT_DING.on()) {
                    hitShooter.connection.send(new ClientboundGameEventPacket(
                            ClientboundGameEventPacket.PLAY_ARROW_HIT_SOUND, 0.0F));
                }
            }
            // Rebuilt with the damage actually dealt, so the behavior's effects and sticking see
            // the real amount.
            DartHit result = new DartHit(level, dart, living, shooter, type, dart.isBarbed(),
                    dart.isLongBreath(), hit.getLocation(), dir, damage);
            if (blocked) {
                behavior.controlBlocked(result);
            } else if (!spared) {
                behavior.onHitEntity(result);
            }
            playHit(level, dart);
            impactPuff(level, hit.getLocation(), dir);
            // A behavior callback may already have removed the dart, in which case nothing sticks
            // or drops. Spared hits stick regardless of behavior.sticks.
            if (!dart.isRemoved() && (spared || behavior.sticks(result))) {
                if (living.isAlive() && !living.isDeadOrDying()) {
                    // the body doesn't take stuck darts: the dart may fall out as an item instead.
                    if (!sticksIn(living)) {
                        dropAsItem(level, dart, CoreValues.Stuck.FALL_OUT_DROP_CHANCE.d());
                    } else if (part != null) {
                        // Dragon parts store the hit point and angles in the parent's local space,
                        // tagged with the body part matching that part.
                        Vec3 local = StuckDarts.toLocal(living, hit.getLocation());
                        StuckDarts.add(living, type, dart.isBarbed(), local,
                                StuckDarts.localAngles(living, dir),
                                BodyParts.ofDragonPart(part.parentMob, part), shooter);
                    } else {
                        StuckDarts.add(living, type, dart.isBarbed(), hit.getLocation(), dir, shooter);
                    }
                } else {
                    // dead or dying: the dart drops with a chance that depends on barbing.
                    double chance = dart.isBarbed()
                            ? CoreValues.Stuck.DEATH_DROP_CHANCE_BARBED.d()
                            : CoreValues.Stuck.DEATH_DROP_CHANCE.d();
                    dropAsItem(level, dart, chance);
                }
            }
            // Removed after every outcome of a successful living hit, whether it stuck, dropped or
            // neither.
            dart.discard();
        } else {
            // Non-living entity
            if (behavior.onHitNonLiving(new DartHit.NonLiving(level, dart, target, shooter, type,
                    dart.isBarbed(), hit.getLocation()))) {
                dart.discard();
                return;
            }
            float dmg = baseDamage(dart) * behavior.impactDamageMultiplier.f();
            if (target.hurtServer(level, damageSource(level, dart, shooter), dmg)) {
                playHit(level, dart);
                impactPuff(level, hit.getLocation(), dir);
                dropAsItem(level, dart, 1.0); // always gives the dart back
                dart.discard();
            } else {
                deflect(level, dart, target);
            }
        }
    }

    /**
     * Builds the block context with the block state at the hit position and the same direction
     * fallback as entity hits.
     */
    public static BlockOutcome onBlockHit(ServerLevel level, DartEntity dart, BlockHitResult hit) {
        Vec3 dir = dart.getDeltaMovement().lengthSqr() > 1.0E-7
                ? dart.getDeltaMovement().normalize()
                : Vec3.directionFromRotation(dart.getXRot(), dart.getYRot());
        DartBlockHit ctx = new DartBlockHit(level, dart, hit.getBlockPos(), hit.getDirection(),
                level.getBlockState(hit.getBlockPos()), hit.getLocation(), dir,
                dart.getOwner(), dart.dartType(), dart.isBarbed());
        return DartBehaviors.get(dart.dartType()).onHitBlock(ctx);
    }

    /**
     * Applies a dart's effect to an already-resolved target, for callers outside a live entity hit.
     */
    public static void applyDirect(ServerLevel level, DartType type, LivingEntity target,
            @Nullable Entity shooter, boolean barbed, float damage, Vec3 dir) {
        DartBehavior behavior = DartBehaviors.get(type);
        // With no real hit point, the impact sits half the bounding-box width back from the center
        // along the direction. For example, a 0.6-wide mob hit moving along +x gets the center
        // minus 0.3 on x.
        Vec3 pos = target.getBoundingBox().getCenter()
                .subtract(dir.scale(target.getBbWidth() * 0.5));
        // There is no dart entity here, and long breath is always off. The damage source passes
        // the shooter as both direct and causing entity.
        DartHit pre = new DartHit(level, null, target, shooter, type, barbed, false, pos, dir, 0.0F);
        boolean spared = !affects(target, shooter, behavior);
        boolean blocked = !spared && pre.controlBlocked();
        if (!blocked && !spared) {
            behavior.beforeDamage(pre);
        }
        DamageSource src = FwipDamageTypes.source(level, FwipDamageTypes.DART, shooter, shooter);
        // The caller's damage replaces baseDamage; spared targets still get the multiplier.
        float finalDamage = (spared ? damage : behavior.impactDamage(pre, damage)) * behavior.impactDamageMultiplier.f();
        boolean hurt = finalDamage <= 0.0F || target.hurtServer(level, src, finalDamage);
        // A refused hit just returns, since there is no projectile to deflect.
        if (!hurt) return;
        if (finalDamage > 0) {
            target.knockback(CoreValues.Firing.KNOCKBACK.d(), -dir.x, -dir.z, src, finalDamage);
        }
        DartHit result = new DartHit(level, null, target, shooter, type, barbed, false, pos, dir, finalDamage);
        if (blocked) {
            behavior.controlBlocked(result);
        } else if (!spared) {
            behavior.onHitEntity(result);
        }
        level.playSound(null, pos.x, pos.y, pos.z, FwipSounds.DART_HIT.get(), SoundSource.NEUTRAL,
                1.0F, 1.1F + FwipRandom.get(level).nextFloat() * 0.2F);
        impactPuff(level, pos, dir);
        // No fall-out or death drop roll here. Sticking needs a live target that accepts darts.
        if ((spared || behavior.sticks(result)) && target.isAlive() && sticksIn(target)) {
            StuckDarts.add(target, type, barbed, pos, dir, shooter);
        }
    }

    /**
     * Whether a dart acts on this body: other players only when player targeting and the dart's own
     * player switch are on; the shooter's own pets only when that is allowed.
     */
    public static boolean affects(LivingEntity target, @Nullable Entity shooter, DartBehavior behavior) {
        // Only other players face the player switches; with a null shooter, every player target
        // counts as other.
        if (target instanceof Player && target != shooter
                && (!SystemValues.Targets.PLAYERS.on() || !behavior.affectsPlayers.on())) {
            return false;
        }
        // Pets are matched by owner identity, so a null shooter never spares a pet.
        if (!SystemValues.Targets.OWN_PETS.on() && shooter != null
                && target instanceof OwnableEntity pet && pet.getOwner() == shooter) {
            return false;
        }
        return true;
    }

    /** Whether sticks are even possible in this body. */
    public static boolean sticksIn(LivingEntity target) {
        // Any non-player can hold darts; players only when the in-players switch is on.
        return !(target instanceof Player) || SystemValues.StuckSwitches.IN_PLAYERS.on();
    }

    /** The tiny puff where a dart's tip bites. */
    public static void impactPuff(ServerLevel level, Vec3 at, Vec3 dir) {
        if (!SystemValues.FiringSwitches.IMPACT_PUFF.on()) return;
        // Placed 0.08 blocks back along the travel direction from the hit point.
        Vec3 pos = at.subtract(dir.scale(0.08));
        level.sendParticles(FwipParticles.IMPACT.get(), pos.x, pos.y, pos.z, 1, 0, 0, 0, 0.0);
    }

    public static float baseDamage(DartEntity dart) {
        // Base damage plus the dart's bonus plus the barbed bonus, floored at zero. For example,
        // base 2.0 with a bonus of -3.0, not barbed, gives 0.0, which then counts as a hit without
        // hurtServer.
        double d = CoreValues.Firing.BASE_DAMAGE.d() + dart.damageBonus();
        if (dart.isBarbed()) d += CoreValues.Barbed.DAMAGE_BONUS.d();
        return (float) Math.max(0.0, d);
    }

    public static DamageSource damageSource(ServerLevel level, DartEntity dart, @Nullable Entity shooter) {
        // The dart is the direct entity; without a shooter it also stands as the causing entity.
        return FwipDamageTypes.source(level, FwipDamageTypes.DART, dart, shooter != null ? shooter : dart);
    }

    private static void playHit(ServerLevel level, DartEntity dart) {
        // Pitch varies randomly between 1.1 and 1.3.
        level.playSound(null, dart.getX(), dart.getY(), dart.getZ(), FwipSounds.DART_HIT.get(),
                SoundSource.NEUTRAL, 1.0F, 1.1F + FwipRandom.get(level).nextFloat() * 0.2F);
    }

    /** Bounces the dart off; if it is left without motion, it drops as an item. */
    private static void deflect(ServerLevel level, DartEntity dart, Entity target) {
        dart.deflectOff(target);
        // A deflection that leaves the dart almost still returns it as an item, subject to the
        // pickup rule, and removes it.
        if (dart.getDeltaMovement().lengthSqr() < 1.0E-7) {
            dropAsItem(level, dart, 1.0);
            dart.discard();
        }
    }

    /**
     * Gives the dart back as an item at its position with the given chance, only when pickup is allowed.
     * The fired stack is used (falling back to the plain dart item) and barbing is kept.
     */
    public static void dropAsItem(ServerLevel level, DartEntity dart, double chance) {
        // Darts with any pickup mode other than ALLOWED never drop. A chance of 1.0 always passes
        // because nextDouble stays below 1, and 0.0 never passes.
        if (dart.pickup != AbstractArrow.Pickup.ALLOWED) return;
        if (FwipRandom.get(level).nextDouble() >= chance) return;
        // The origin stack may be empty, in which case the plain item of the dart's type is used
        // instead.
        ItemStack stack = dart.getPickupItemStackOrigin().copyWithCount(1);
        if (stack.isEmpty()) stack = new ItemStack(FwipItems.dart(dart.dartType()));
        if (dart.isBarbed() && !DartItem.isBarbed(stack)) DartItem.barb(stack);
        dart.spawnAtLocation(level, stack, 0.1F);
    }
}
