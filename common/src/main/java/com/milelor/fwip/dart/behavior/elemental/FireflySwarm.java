/*
 * An entity with no behaviour of its own: each server tick calls the registered FireflyDart's
 * swarmTick, and discards itself if that behaviour is missing. Its LightTrail light is released
 * when it leaves and when it is removed.
 */
package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.world.LightTrail;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A firefly swarm entity; behaviour belongs to {@link FireflyDart}. */
public class FireflySwarm extends SwarmEntity {

    public FireflySwarm(EntityType<?> type, Level level) { super(type, level); }

    @Override protected void serverTick(ServerLevel level) {
        if (DartBehaviors.get(DartTypes.FIREFLY) instanceof FireflyDart dart) dart.swarmTick(level, this);
        else discard();
    }

    @Override protected void onLeave() { LightTrail.remove(this); }

    @Override public void remove(Entity.RemovalReason reason) {
        // LightTrail is only touched on the server side.
        if (!level().isClientSide()) LightTrail.remove(this);
        super.remove(reason);
    }
}
