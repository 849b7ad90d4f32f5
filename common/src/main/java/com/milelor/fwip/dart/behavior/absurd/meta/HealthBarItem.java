/*
 * An item that carries a health bar as a HealthBarData component and passes each action to
 * HealthBarDart. Using it with data snaps the bar. About once a second in an inventory it checks
 * the pocketed bar, and deletes a stack with no data. The item's name and tooltip are built from
 * the same data.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A health bar carried as an item. {@link #inventoryTick} removes stacks
 * without bar data and periodically checks the pocketed bar.
 */
public class HealthBarItem extends Item {

    public HealthBarItem(Properties properties) {
        super(properties);
    }

    @Nullable
    public static HealthBarData data(ItemStack stack) {
        // Null when the stack has no bar data component.
        return stack.get(AbsurdMeta.HEALTH_BAR_DATA.get());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        HealthBarData barData = data(stack);
        // Without data the use passes; with data the client also reports success, while only the
        // server snaps.
        if (barData == null) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel) {
            HealthBarDart.get().snap(serverLevel, player, stack, barData);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        // Gated on the owner's age, so this runs on owner ticks 0, 20, 40 and so on.
        if (owner.tickCount % 20 != 0) {
            return;
        }
        HealthBarData barData = data(stack);
        if (barData == null) {
            // A stack with no data is emptied on the spot.
            stack.setCount(0);
            return;
        }
        HealthBarDart.get().checkPocketed(level, owner, stack, barData);
    }

    @Override
    public Component getName(ItemStack stack) {
        HealthBarData barData = data(stack);
        return barData == null ? super.getName(stack)
                : Component.translatable("item.fwip.health_bar.named", barData.name());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        HealthBarData barData = data(stack);
        if (barData == null) {
            return;
        }
        out.accept(Component.translatable("item.fwip.health_bar.fill",
                Math.round(barData.fill() * 100)).withStyle(ChatFormatting.RED));
        out.accept(Component.translatable("item.fwip.health_bar.snap").withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("item.fwip.health_bar.throw").withStyle(ChatFormatting.GRAY));
    }

}
