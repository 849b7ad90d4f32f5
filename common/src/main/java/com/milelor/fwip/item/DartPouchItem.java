/*
 * Dart pouch item that opens the pouch menu on right-click and lists its contents in the tooltip.
 * use builds the menu only on the server, bound to the clicked stack and hand, while both sides
 * report SUCCESS. The tooltip reads eight slots from the pouch component and highlights the
 * selected one.
 */
package com.milelor.fwip.item;

import com.milelor.fwip.menu.DartPouchMenu;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipSounds;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * A dart pouch: holds darts in its {@code pouch} component with one selected slot.
 * {@link #use} opens the pouch menu on the server.
 */
public class DartPouchItem extends Item {

	public DartPouchItem(final Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
		final ItemStack stack = player.getItemInHand(hand);
		// Menus are opened by the server; the client only reports success so the hand animation
		// plays.
		if (!level.isClientSide()) {
			// The factory captures the stack and hand, so the server menu works on the very pouch
			// that was clicked.
			player.openMenu(new SimpleMenuProvider(
				(id, inv, p) -> DartPouchMenu.server(id, inv, stack, hand),
				stack.getHoverName()
			));
			level.playSound(null, player.getX(), player.getY(), player.getZ(), FwipSounds.POUCH_OPEN.get(),
				SoundSource.PLAYERS, 0.8F, 1.0F
			);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(final ItemStack stack, final TooltipContext context, final TooltipDisplay display,
	                            final Consumer<Component> builder, final TooltipFlag flag) {
		// A pouch without the component reads as PouchContents.EMPTY and falls through to the
		// empty line below.
		final PouchContents c = stack.getOrDefault(FwipComponents.POUCH.get(), PouchContents.EMPTY);
		int n = 0;
		// Scans a fixed eight slots; empty slots are skipped but keep their indices, so the
		// selected index still matches.
		for (int i = 0; i < 8; i++) {
			final ItemStack s = c.get(i);
			if (s.isEmpty()) {
				continue;
			}
			n++;
			// The selected slot uses its own key; both keys take the count and the item name as
			// arguments.
			final Component line = Component.translatable(
				i == c.selected() ? "fwip.tooltip.pouch_line_selected" : "fwip.tooltip.pouch_line",
				s.getCount(),
				s.getHoverName()
			);
			// copy() yields a mutable component so the color can be applied, yellow for the
			// selected slot and gray otherwise.
			builder.accept(line.copy().withStyle(i == c.selected() ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
		}
		// n counts non-empty slots, so a pouch holding darts only in slots 2 and 5 prints two
		// lines and skips this.
		if (n == 0) {
			builder.accept(Component.translatable("fwip.tooltip.pouch_empty").withStyle(ChatFormatting.GRAY));
		}
	}
}
