package com.milelor.fwip.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The Dart Whistle: right-click runs the registered {@link Handler} on the server and puts the
 * item on the handler's cooldown. Fails when no handler is registered.
 */
public class DartWhistleItem extends Item {

	/** The registered whistle action; null when none is registered. */
	private static @Nullable Handler handler = null;

	/**
	 * Replaces any earlier handler; the last one registered wins.
	 */
	public static void setHandler(final Handler h) {
		handler = h;
	}

	public DartWhistleItem(final Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
		final ItemStack stack = player.getItemInHand(hand);
		// Fails on both sides when no handler is set or the whistle is on cooldown.
		if (player.getCooldowns().isOnCooldown(stack) || handler == null) {
			return InteractionResult.FAIL;
		}
		// The handler and its cooldown run on the server only.
		if (level instanceof ServerLevel server) {
			handler.whistle(server, player);
			player.getCooldowns().addCooldown(stack, handler.cooldownTicks());
		}
		return InteractionResult.SUCCESS;
	}

	/** The whistle action. */
	public interface Handler {

		/** Performs the whistle for the player. */
		void whistle(ServerLevel level, Player player);

		/**
		 * The cooldown applied after each whistle, in ticks.
		 */
		int cooldownTicks();
	}

}
