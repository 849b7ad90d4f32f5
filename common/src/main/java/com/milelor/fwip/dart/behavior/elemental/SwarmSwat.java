package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.util.FwipRandom;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Swarmed attackers may miss. Two interception points:
 *
 * <ul>
 *   <li>a direct hit by a swarmed {@link LivingEntity} ({@code onHurt}) is cancelled;</li>
 *   <li>a projectile freshly spawned by a swarmed {@link Mob} ({@code onEntityJoin}) is prevented
 *   from joining. Projectiles loaded from disk are left alone.</li>
 * </ul>
 *
 * <p>Each miss plays a sound and sends the {@link #FX_SWAT} effect.
 */
public final class SwarmSwat {
    private SwarmSwat() {}

    /** The FX id sent for a swat. */
    public static final Identifier FX_SWAT = Fwip.id("swarm_swat");

    /**
     * Registers the two interception points.
     *
     * @param swarmed whether an entity is swarmed
     * @param missChance the chance, in {@code [0, 1)}, that a swarmed entity's attack misses
     */
    static void register(Predicate<LivingEntity> swarmed, ToDoubleFunction<LivingEntity> missChance) {
        FwipServerHooks.onHurt((target, source, amount) -> {
            // A negative amount marks a cancelled hit. Returning -1 below uses the same
            // convention.
            if (amount < 0.0F) return amount; // already cancelled upstream
            var sourceEntity = source.getEntity();
            if (!(sourceEntity instanceof LivingEntity attacker)
                    || source.getDirectEntity() != attacker) return amount; // direct hits only
            if (!(attacker.level() instanceof ServerLevel level) || !swarmed.test(attacker)) return amount;
            // nextDouble is in [0, 1), so a miss chance of 0 never misses and 1 always does. A
            // chance of 0.25 misses about a quarter of the time.
            if (FwipRandom.get(level).nextDouble()
                    >= missChance.applyAsDouble(attacker)) return amount;
            swat(level, attacker);
            return -1.0F; // cancelled: the blow never lands
        });
        FwipServerHooks.onEntityJoin((entity, level, fromDisk) -> {
            // Without this, a saved projectile would be rolled again on every chunk load.
            if (fromDisk) return true; // loaded from disk, not a fresh shot
            if (!(entity instanceof Projectile p) || !(level instanceof ServerLevel sl)) return true;
            Entity owner = p.getOwner();
            // Only Mob owners are checked, so projectiles from players always join.
            if (!(owner instanceof Mob shooter) || !swarmed.test(shooter)) return true;
            if (FwipRandom.get(sl).nextDouble()
                    >= missChance.applyAsDouble(shooter)) return true;
            swat(sl, shooter);
            return false; // the projectile never joins the level
        });
    }

    static void swat(ServerLevel level, LivingEntity who) {
        level.playSound(null, who.getX(), who.getY(), who.getZ(),
                SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.NEUTRAL, 0.8F, 1.3F);
        // The FX goes to everyone tracking the attacker and to the attacker itself. -1 means no
        // second entity.
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(who,
                new DartFxPayload(FX_SWAT, who.getId(), -1, who.position(), Vec3.ZERO, 0));
    }
}
