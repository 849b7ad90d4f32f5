package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipCodecs;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/**
 * The debug overlay's data feed (clientbound): for each entity, the effects running on it and its
 * states by name.
 *
 * <p>{@link #TOGGLE_FX} names the overlay toggle, with one of the {@code STATE_*} values as its state.
 */
public record DebugOverlayPayload(List<Entry> entries) implements CustomPacketPayload {

    /** The id of the overlay toggle. */
    public static final Identifier TOGGLE_FX = Fwip.id("debug_overlay_toggle");

    /** The data value carrying a toggle. */
    public static final int STATE_TOGGLE = 0;

    /** The data value carrying toggle-on. */
    public static final int STATE_ON = 1;

    /** The data value carrying toggle-off. */
    public static final int STATE_OFF = 2;

    /** Entities in one report. */
    public static final int MAX_ENTRIES = 256;

    /** Effects on one entity. */
    public static final int MAX_EFFECTS = 32;

    /** States on one entity. */
    public static final int MAX_STATES = 32;

    /** One running effect: the effect, its amplifier, and its duration. */
    public record Effect(Holder<MobEffect> effect, int amplifier, int duration) {
        /**
         * MobEffect.STREAM_CODEC needs registry access, which is why the entire payload is read
         * from a RegistryFriendlyByteBuf.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC = StreamCodec.composite(
                MobEffect.STREAM_CODEC, Effect::effect,
                ByteBufCodecs.VAR_INT, Effect::amplifier,
                ByteBufCodecs.VAR_INT, Effect::duration,
                Effect::new);
    }

    /** One entity's effects and states. */
    public record Entry(int entityId, List<Effect> effects, List<String> states) {
        /**
         * Each entity carries at most MAX_EFFECTS effects and MAX_STATES state names.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Entry::entityId,
                FwipCodecs.list(Effect.CODEC, MAX_EFFECTS), Entry::effects,
                FwipCodecs.list(FwipCodecs.STRING, MAX_STATES), Entry::states,
                Entry::new);
    }

    public static final Type<DebugOverlayPayload> TYPE = new Type<>(Fwip.id("debug_overlay"));

    /**
     * With the caps, one report holds at most 256 entities, each with 32 effects and 32 states, so
     * up to 8192 of each in total.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DebugOverlayPayload> CODEC = StreamCodec.composite(
            FwipCodecs.list(Entry.CODEC, MAX_ENTRIES), DebugOverlayPayload::entries,
            DebugOverlayPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
