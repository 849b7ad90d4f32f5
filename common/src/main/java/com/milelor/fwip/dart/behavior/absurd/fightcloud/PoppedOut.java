/*
 * Holds a living entity still after it is thrown out of the fight cloud, then dazes it once it
 * lands. start saves a new state with age 0 and applies the toss. The toss places a MobControl
 * hold and a transient multiplier of -1 on the entity's movement, flying and jump attributes. Each
 * tick keeps the hold in place, stops mob pathing and clears fall distance. The toss ends once the
 * entity has been in the state for at least two ticks and is on the ground or in water or lava, or
 * after 40 ticks. Ending releases the hold and the modifiers, cuts the motion of non-players and
 * passes the stored daze to the fight cloud dart.
 */
package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.data.DartStates;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Tossed out of the fight cloud: AI and movement are held until the host lands (or
 * {@link #LONGEST_TOSS} ticks pass), then it is dazed.
 */
public final class PoppedOut implements DartDataManager.TickingState {

    public static final String ID = "fwip:fight_cloud_popped";

    /**
     * Key shared by the hold in toss and the isHeld check in tick, so the state only ever releases
     * its own hold.
     */
    static final String HOLD = "fwip:fight_popped";
    private static final int LONGEST_TOSS = 40;

    /**
     * daze is required, and age defaults to 0 when absent, so the count of ticks in the air goes
     * on from the saved value.
     */
    static final MapCodec<PoppedOut> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("daze").forGetter(s -> s.daze),
            Codec.INT.optionalFieldOf("age", 0).forGetter(s -> s.age)
    ).apply(i, PoppedOut::new));

    static void register() {
        DartStates.register(ID, CODEC);
    }

    final int daze;
    int age;

    PoppedOut(int daze, int age) {
        this.daze = daze;
        this.age = age;
    }

    static void start(LivingEntity e, int daze) {
        // The state is saved before the toss, so isPopping is already true when the hold goes on.
        DartDataManager.putState(e, new PoppedOut(daze, 0));
        toss(e, true);
    }

    private static final Identifier TOSS_ID = Fwip.id("fight_cloud_toss");

    /**
     * Holds or releases the host's AI and zeroes or restores its movement, flying and jump speed.
     */
    static void toss(LivingEntity e, boolean on) {
        if (on) {
            MobControl.hold(e, HOLD, new MobControl.Hold(true, false, false));
        } else {
            MobControl.release(e, HOLD);
        }
        // Attributes the entity lacks are skipped. The modifier is removed first because
        // addTransientModifier rejects a second modifier with the same id, so calling toss on
        // twice does not stack or fail. With ADD_MULTIPLIED_TOTAL at -1 the value is multiplied by
        // 1 + (-1), so a movement speed of 0.1 becomes 0.
        for (Holder<Attribute> attr : List.of(Attributes.MOVEMENT_SPEED, Attributes.FLYING_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance inst = e.getAttribute(attr);
            if (inst == null) {
                continue;
            }
            inst.removeModifier(TOSS_ID);
            if (on) {
                inst.addTransientModifier(new AttributeModifier(TOSS_ID, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    public static boolean isPopping(LivingEntity e) {
        return DartDataManager.state(e, ID, PoppedOut.class) != null;
    }

    @Override
    public String stateId() {
        return ID;
    }

    @Override
    public boolean tick(ServerLevel level, LivingEntity host) {
        // A dead host is released before the state ends, so it does not keep the zeroed
        // attributes.
        if (!host.isAlive()) {
            toss(host, false);
            return false;
        }

        // age becomes 1 on the first tick. Landing needs age of at least 2, so ground touched on
        // the tick of the throw does not end it.
        age++;
        // Re-apply the hold if something else released it.
        if (!MobControl.isHeld(host, HOLD)) {
            // Resets both the hold and the speed modifiers.
            toss(host, true);
        }
        if (host instanceof Mob m) {
            m.getNavigation().stop();
        }
        host.resetFallDistance();

        // For example, an entity that lands at age 1 keeps going, one on the ground at age 2 ends,
        // and one still in the air ends at age 40.
        boolean landed = (age >= 2 && host.onGround())
                || (age >= 2 && (host.isInWater() || host.isInLava()))
                || age >= LONGEST_TOSS;
        if (!landed) {
            return true;
        }

        // put AI back.
        toss(host, false);
        if (!(host instanceof Player)) {
            // Horizontal motion is zeroed and only downward vertical speed is kept: y of 0.4
            // becomes 0, while -0.3 stays -0.3. needsSync sends the change to clients.
            host.setDeltaMovement(0, Math.min(0, host.getDeltaMovement().y), 0);
            host.needsSync = true;
        }

        // The daze is only applied when a fight cloud dart instance is available. The state ends
        // either way.
        FightCloudDart d = FightCloudDart.get();
        if (d != null) {
            d.daze(host, daze);
        }
        return false;
    }
}
