/*
 * Item form of the trophy block: its name and tooltip come from the stack's TrophyData component
 * when one is set, and otherwise from the block's own name and a blank-trophy line.
 */
package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * A trophy in a bag: carries the {@link TrophyData} and wears its mob's name.
 */
public class TrophyItem extends BlockItem {
	public TrophyItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	@Override
	public Component getName(ItemStack stack) {
		TrophyData d = stack.get(BossKit.TROPHY_DATA.get());
		// The named key gets the stored name as its one argument, so the item is labelled after
		// the mob it holds.
		return d == null ? super.getName(stack) : Component.translatable("block.fwip.trophy.named", d.name());
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
		TrophyData d = stack.get(BossKit.TROPHY_DATA.get());
		if (d != null) {
			// The saved mob's type description is shown in gold, while a stack with no TrophyData
			// gets the grey blank line below.
			out.accept(Component.translatable("block.fwip.trophy.of", d.mob().type().getDescription()).withStyle(ChatFormatting.GOLD));
		} else {
			out.accept(Component.translatable("block.fwip.trophy.blank").withStyle(ChatFormatting.GRAY));
		}
	}
}
