package com.milelor.fwip.dart.behavior.absurd.stagefright;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Golden Tomato — a food item whose eating goes through the vanilla food pipeline.
 *
 * <p>Two things the component alone can't do:
 * <ul>
 *   <li><b>Config is the source of truth.</b> The {@code minecraft:food} component is static data, so it is
 *       regenerated from the dart's {@code goldenTomato*} settings on use.</li>
 *   <li><b>A little ding on eat.</b> {@link #finishUsingItem} plays a sound at the eater for everyone around.</li>
 * </ul>
 */
public class GoldenTomatoItem extends Item {

    public GoldenTomatoItem(Properties properties) {
        super(properties);
    }

    /** Rebuilds the food component from config; without the dart it falls back to 6 hunger / 0.6 saturation. */
    static FoodProperties food() {
        StageFrightDart dart = StageFrightDart.get();
        return new FoodProperties.Builder()
                .nutrition(dart == null ? 6 : dart.goldenTomatoNutrition.i())
                .saturationModifier(dart == null ? 0.6F : dart.goldenTomatoSaturation.f())
                .build();
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, net.minecraft.world.entity.LivingEntity entity) {
        // Server side only: the component write must happen where the stack is authoritative, and
        // the sound uses a null player, so it reaches everyone nearby, the eater included.
        if (!level.isClientSide()) {
            FoodProperties want = food();
            // Writes only when the config differs, so a stack that already matches keeps its
            // component untouched.
            if (!want.equals(stack.get(DataComponents.FOOD))) {
                stack.set(DataComponents.FOOD, want);
            }
            // Pitch lands between 1.6 and 1.7, so repeated bites vary slightly.
            level.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
                    StageSounds.GOLDEN_TOMATO_DING.get(), SoundSource.PLAYERS, 0.7F, 1.6F + level.getRandom().nextFloat() * 0.1F);
        }
        // Runs after the component update because vanilla eating reads the stack's food component,
        // so the config values apply on this very bite.
        return super.finishUsingItem(stack, level, entity);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("item.fwip.golden_tomato.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
