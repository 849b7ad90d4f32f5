package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.core.FwipServerHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Lets the owner command a sitting building by clicking its mouth door.
 */
public final class PossessedDoors {
	private PossessedDoors() {}

	static void init() {
		FwipServerHooks.onUseItemOnBlock((player, hand, hit) -> {
			// Off-hand uses are ignored so that one click is considered only once.
			if (hand != InteractionHand.MAIN_HAND) return null;
			return command(player.level(), hit.getBlockPos(), player)
					? InteractionResult.SUCCESS : null;
		});
	}

	/**
	 * Handles an empty-handed click on the mouth door of a tame, sitting building owned
	 * by the player: sneaking releases the building, otherwise it stands up.
	 * Returns whether the click was used.
	 */
	public static boolean command(Level level, BlockPos pos, Player player) {
		// Only an empty main hand commands the building. Holding an item leaves the click alone.
		if (!player.getMainHandItem().isEmpty()) return false;
		for (PossessedBuildingEntity pet : BuildingColliders.in(level)) {
			if (pet.phase() != PossessedBuildingEntity.Phase.SAT
					|| !pet.isTame() || !pet.isOwnedBy(player)
					|| !isMouthDoor(pet, pos)) continue;
			// The client also reports the click as used so both sides agree, but only the server
			// releases the building or stands it up.
			if (!level.isClientSide()) {
				if (player.isSecondaryUseActive()) pet.release();
				else pet.standUp(player);
			}
			// The first matching building takes the click. Any others are not checked.
			return true;
		}
		return false;
	}

	/**
	 * Whether {@code pos} is the building's mouth door or that door's partner block.
	 */
	static boolean isMouthDoor(PossessedBuildingEntity pet, BlockPos pos) {
		BuildingShape s = pet.shape();
		int door = pet.mouthCell();
		// A negative or out-of-range mouth cell means there is no door to match.
		if (door < 0 || door >= s.size()) return false;
		BlockPos origin = pet.sitOrigin();
		int r = pet.rot();
		if (BuildingWorld.worldPos(s, door, origin, r).equals(pos)) return true;
		// A negative partner means a single-block door. Otherwise clicking either half counts.
		int other = s.doorPartner(door);
		return other >= 0 && BuildingWorld.worldPos(s, other, origin, r).equals(pos);
	}

}
