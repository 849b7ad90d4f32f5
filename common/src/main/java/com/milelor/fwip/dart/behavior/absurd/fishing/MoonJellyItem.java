/*
 * Defines the moon jelly food item and its timed glow state. food builds the food properties from
 * the config, defaulting to 2 nutrition and 0.3 saturation, and always marks the item edible. When
 * a stack is eaten on the server, finishUsingItem first rewrites the stack's FOOD component if it
 * differs from food. It then grants night vision and attaches a Glow state whose expiry is the
 * current game time plus the same duration. Each tick, Glow emits a particle every sixth game tick
 * and reports false once the host dies, the expiry passes or night vision is gone. register has to
 * be called so DartStates knows the codec under the Glow ID.
 */
package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.data.DartStates;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** The moon jelly: eating it grants night vision and a glow mark for as long as the configured duration. */
public class MoonJellyItem extends Item {

    public MoonJellyItem(Item.Properties properties) {
        super(properties);
    }

    /** Food properties read from the config, or defaults when it is absent. Always edible. */
    static FoodProperties food() {
        FishingRealityDart d = FishingRealityDart.get();
        int nutrition = d == null ? 2 : d.jellyNutrition.i();
        float saturation = d == null ? 0.3f : d.jellySaturation.f();
        return new FoodProperties.Builder()
                .nutrition(nutrition)
                .saturationModifier(saturation)
                .alwaysEdible()
                .build();
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // On the client, none of the reconciliation or effects run; only the base item logic at
        // the end does.
        if (level instanceof ServerLevel sl) {
            // Reconcile the stack's food with the configured values.
            FoodProperties want = food();
            // The component is only replaced when it differs. This keeps stacks created under
            // older config values in step with the current config.
            if (!want.equals(stack.get(DataComponents.FOOD))) stack.set(DataComponents.FOOD, want);

            FishingRealityDart d = FishingRealityDart.get();
            // Without a config the effect lasts 600 ticks.
            int ticks = d == null ? 600 : d.jellyNightVision.i();
            // A configured duration of zero or less skips the effect, the glow and the sound
            // altogether.
            if (ticks > 0) {
                // The three trailing flags make the effect non-ambient, hide its particles and
                // keep its HUD icon.
                entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, ticks, 0, false, false, true));
                // The expiry is an absolute game time. For example, eating at game time 1000 with
                // 600 ticks stores 1600, and the glow ends on the tick where the time reaches
                // 1600.
                DartDataManager.putState(entity, new Glow(sl.getGameTime() + ticks));
                sl.playSound(
                        null,
                        entity.getX(),
                        entity.getEyeY(),
                        entity.getZ(),
                        FishingSounds.JELLY_GLOW.get(),
                        SoundSource.PLAYERS,
                        0.6f,
                        1.2f + sl.getRandom().nextFloat() * 0.2f);
            }
        }
        // The base call runs on both client and server, after the server-side work above.
        return super.finishUsingItem(stack, level, entity);
    }

    // ---- hover text ------------------------------------------

    @Override
    public void appendHoverText(
            ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("item.fwip.moon_jelly.tooltip").withStyle(ChatFormatting.GRAY));
    }

    /** The glow mark: emits glow particles while it lasts and the host still has night vision. */
    public static final class Glow implements DartDataManager.TickingState {
        public static final String ID = "fwip:moon_jelly_glow";
        /**
         * The only serialized field is the absolute expiry tick, stored under the key until.
         */
        static final MapCodec<Glow> CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(Codec.LONG.fieldOf("until").forGetter(g -> g.until))
                        .apply(i, Glow::new));

        static void register() {
            DartStates.register(ID, CODEC);
        }

        final long until;

        Glow(long until) {
            this.until = until;
        }

        public static boolean glowing(LivingEntity e) {
            // True whenever DartDataManager returns a Glow under this ID for the entity; the
            // expiry is not checked here.
            return DartDataManager.state(e, ID, Glow.class) != null;
        }

        @Override
        public String stateId() {
            return ID;
        }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            // Night vision is checked as well as the expiry, so removing the effect early also
            // ends the glow.
            if (!host.isAlive() || level.getGameTime() >= until || !host.hasEffect(MobEffects.NIGHT_VISION))
                return false;
            // Uses the global game time, so every glowing host emits on the same ticks, once in
            // six.
            if (level.getGameTime() % 6 == 0) {
                level.sendParticles(
                        FishingContent.MOON_GLOW.get(),
                        host.getX(),
                        host.getY() + host.getBbHeight() * 0.55,
                        host.getZ(),
                        1,
                        host.getBbWidth() * 0.6,
                        host.getBbHeight() * 0.35,
                        host.getBbWidth() * 0.6,
                        0.004);
            }
            return true;
        }
    }
}
