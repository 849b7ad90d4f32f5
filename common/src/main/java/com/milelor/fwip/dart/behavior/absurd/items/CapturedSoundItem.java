package com.milelor.fwip.dart.behavior.absurd.items;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A tape holding a recorded {@link net.minecraft.sounds.SoundEvent} (see
 * {@link AbsurdItems#CAPTURED}). Right-click to play it back for everyone nearby.
 */
public class CapturedSoundItem extends Item {

    /** Use cooldown, in ticks. */
    public static final int COOLDOWN = 20;

    /**
     * The recording: which sound, how loud, at what pitch, and which entity type it came from (for the tooltip).
     */
    public record Captured(
            Identifier sound,
            float volume,
            float pitch,
            Optional<Identifier> from
    ) {
        /**
         * `sound` is required. `volume` and `pitch` default to 1.0 when absent, and `from` may be
         * missing.
         */
        public static final Codec<Captured> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("sound").forGetter(Captured::sound),
                Codec.FLOAT.optionalFieldOf("volume", 1.0F).forGetter(Captured::volume),
                Codec.FLOAT.optionalFieldOf("pitch", 1.0F).forGetter(Captured::pitch),
                Identifier.CODEC.optionalFieldOf("from").forGetter(Captured::from)
        ).apply(instance, Captured::new));

        /**
         * All four fields are always written over the network, with `from` sent as a presence flag
         * plus its value.
         */
        public static final StreamCodec<ByteBuf, Captured> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Captured::sound,
                ByteBufCodecs.FLOAT, Captured::volume,
                ByteBufCodecs.FLOAT, Captured::pitch,
                ByteBufCodecs.optional(Identifier.STREAM_CODEC), Captured::from,
                Captured::new);
    }

    public CapturedSoundItem(Properties properties) {
        super(properties);
    }

    /**
     * A fresh tape carrying the given recording.
     */
    public static ItemStack of(Identifier sound, float volume, float pitch, Optional<Identifier> from) {
        ItemStack stack = new ItemStack(AbsurdItems.CAPTURED_SOUND.get());
        stack.set(AbsurdItems.CAPTURED.get(), new Captured(sound, volume, pitch, from));
        return stack;
    }

    /**
     * The recording this tape carries, or {@code null} if it has none.
     */
    public static @Nullable Captured captured(ItemStack stack) {
        // Null when the stack lacks the CAPTURED component.
        return stack.get(AbsurdItems.CAPTURED.get());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Captured captured = captured(stack);
        if (captured == null) {
            // A blank tape does nothing and starts no cooldown.
            return InteractionResult.PASS;
        }

        // One sound for everyone: play it from the player so their own client hears it too, and so
        // nearby players do — `playSound` is broadcast server-side.
        if (level instanceof ServerLevel serverLevel) {
            // An id missing from the registry still plays, through a variable-range event built on
            // the spot.
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(captured.sound())
                    .orElseGet(() -> SoundEvent.createVariableRangeEvent(captured.sound()));
            // A soft playback cue at the player's eyes first.
            ItemsUtil.sound(serverLevel, player.getEyePosition(), ItemsSounds.TAX_PLAYBACK.get(), SoundSource.PLAYERS, 0.6f, 1.0f);
            serverLevel.playSound(null, player.getX(), player.getEyeY(), player.getZ(), Holder.direct(sound),
                    SoundSource.PLAYERS, captured.volume(), captured.pitch());

            // And a note particle just in front of the player.
            Vec3 at = player.getEyePosition().add(player.getViewVector(1.0f).scale(0.6));
            // The colour value is one of 25 evenly spaced steps from 0/24 to 24/24.
            serverLevel.sendParticles(
                    ParticleTypes.NOTE,
                    at.x, at.y, at.z,
                    0,                               // 0 spawns a single particle with xDist/yDist/zDist used as its velocity
                    serverLevel.getRandom().nextInt(25) / 24.0, 0.0, 0.0, 1                             // the note's colour comes from the x value
            );
        }

        // The cooldown is applied on both sides, outside the server check. 20 ticks is 1 second.
        player.getCooldowns().addCooldown(stack, COOLDOWN);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> builder,
            TooltipFlag flag
    ) {
        Captured captured = captured(stack);
        if (captured == null) {
            builder.accept(Component.translatable("item.fwip.captured_sound.empty").withStyle(ChatFormatting.GRAY));
            return;
        }

        // An absent `from`, or an entity type id that is not registered, shows the "unknown" line.
        captured.from()
                .flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional)
                .ifPresentOrElse(
                        type -> builder.accept(
                                Component.translatable("item.fwip.captured_sound.from", type.getDescription())
                                        .withStyle(ChatFormatting.GRAY)
                        ),
                        () -> builder.accept(
                                Component.translatable("item.fwip.captured_sound.unknown")
                                        .withStyle(ChatFormatting.GRAY)
                        )
                );
        // The usage hint is always the last tooltip line.
        builder.accept(Component.translatable("item.fwip.captured_sound.use").withStyle(ChatFormatting.DARK_GRAY));
    }
}
