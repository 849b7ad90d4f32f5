/*
 * Defines a dart item whose stack carries one Stolen component, holding an action kind and
 * optionally the identifier of the entity type it came from. of builds such a stack, getName and
 * appendHoverText read the component to label it, and stolen exposes the same read to other code.
 * The component has a codec for saving and a stream codec for the network. Every stack reports the
 * animation theft dart type, with or without the component.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.DartAmmoItem;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A dart carrying exactly one stolen action, optionally remembering the entity type it was
 * taken from.
 */
public class StolenActionDartItem extends Item implements DartAmmoItem {
    public record Stolen(StolenActionKind kind, Optional<Identifier> from) {
        /**
         * Saved form: the kind under "action" as its identifier, and "from" left out entirely when
         * empty.
         */
        public static final Codec<Stolen> CODEC = RecordCodecBuilder.create(i -> i.group(
                StolenActionKind.CODEC.fieldOf("action").forGetter(Stolen::kind),
                Identifier.CODEC.optionalFieldOf("from").forGetter(Stolen::from)).apply(i, Stolen::new));
        /**
         * The network form sends the kind as its ordinal in a VarInt, so both sides must declare
         * the enum constants in the same order; decoding goes through byOrdinal, which wraps an
         * out-of-range number instead of failing.
         */
        public static final StreamCodec<ByteBuf, Stolen> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.map(StolenActionKind::byOrdinal, Enum::ordinal), Stolen::kind,
                ByteBufCodecs.optional(Identifier.STREAM_CODEC), Stolen::from,
                Stolen::new);
    }

    public StolenActionDartItem(Properties properties) {super(properties);}

    /**
     * Returns the same dart type even for a stack with no stolen action.
     */
    @Override public DartType dartType(ItemStack stack) {return DartTypes.ANIMATION_THEFT;}

    /**
     * Builds a one-item stack of the registered stolen action dart with the component already set.
     */
    public static ItemStack of(StolenActionKind kind, Optional<Identifier> from) {
        ItemStack s = new ItemStack(AbsurdSouls.STOLEN_ACTION_DART.get());
        s.set(AbsurdSouls.STOLEN_ACTION.get(), new Stolen(kind, from));
        return s;
    }

    @Override
    public Component getName(ItemStack stack) {
        Stolen s = stack.get(AbsurdSouls.STOLEN_ACTION.get());
        // Without the component the item keeps its default name; with it, the name embeds the
        // action's display name.
        if (s == null) return super.getName(stack);
        return Component.translatable("item.fwip.stolen_action_dart.with", s.kind().displayName());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        Stolen s = stack.get(AbsurdSouls.STOLEN_ACTION.get());
        if (s == null) {
            out.accept(Component.translatable("item.fwip.stolen_action_dart.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The stored identifier is looked up in the entity type registry, and an identifier that
        // no longer resolves adds no line at all.
        s.from().flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional).ifPresent(t ->
                out.accept(Component.translatable("item.fwip.stolen_action_dart.from", t.getDescription())
                        .withStyle(ChatFormatting.GRAY)));
        // The last line always says whether the action is timed or used once.
        out.accept(Component.translatable(s.kind().timed()
                ? "item.fwip.stolen_action_dart.timed" : "item.fwip.stolen_action_dart.once")
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    /**
     * Returns null when the stack has no stolen action; it accepts any DataComponentGetter, not
     * only an ItemStack.
     */
    public static Stolen stolen(net.minecraft.core.component.DataComponentGetter stack) {
        return stack.get(AbsurdSouls.STOLEN_ACTION.get());
    }
}
