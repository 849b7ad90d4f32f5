package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The hive dart's swarm entity; its behavior is driven by {@link HiveDart#swarmTick}.
 */
public class HiveSwarm extends SwarmEntity {
	public HiveSwarm(EntityType<?> type, Level level) { super(type, level); }

	/**
	 * Runs on the server only; each tick looks up the registered HIVE behavior and hands this
	 * swarm to it, so all swarm logic lives in HiveDart.
	 */
	@Override protected void serverTick(ServerLevel level) {
		if (DartBehaviors.get(DartTypes.HIVE) instanceof HiveDart dart) dart.swarmTick(level, this);
		else discard();   // no hive behavior registered — remove the swarm
	}

	/* ---- HiveDart's vocabulary for its own modes ---- */

	/** Host went under water: mode 2. */
	void lose() { setMode(2); }

	/** Host resurfaced: back to following, mode 0. */
	void found() { setMode(0); }
}
