package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.ServerboundGuard;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/**
 * The wire records for the true-size placement. {@link Grab} is the serverbound
 * hold intent; {@link Push} is the serverbound wheel push; and {@link State} is
 * the clientbound placement state.
 */
public final class PerspectivePayloads {
    /**
     * Grab action codes sent in Grab.action.
     */
    private PerspectivePayloads() {}

    /** Hold this mob. */
    public static final int START = 0;
    /** Keep holding it. */
    public static final int HOLD = 1;
    /** Release it. */
    public static final int STOP = 2;

    /**
     * Serverbound: action is meant to be START, HOLD or STOP; both fields go out as var-ints.
     */
    public record Grab(int action, int entityId) implements CustomPacketPayload {
        public static final Type<Grab> TYPE = new Type<>(Fwip.id("perspective_grab"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Grab> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Grab::action,
                ByteBufCodecs.VAR_INT, Grab::entityId,
                Grab::new);

        @Override public Type<Grab> type() { return TYPE; }
    }

    /**
     * A wheel push from the client: the held mob and its log-ratio.
     */
    public record Push(int mobId, double logRatio) implements CustomPacketPayload {
        public static final Type<Push> TYPE = new Type<>(Fwip.id("perspective_push"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Push> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Push::mobId,
                ByteBufCodecs.DOUBLE, Push::logRatio,
                Push::new);

        @Override public Type<Push> type() { return TYPE; }
    }

    /**
     * The placement state sent from the server to the client: the held mob, its
     * {@link PerspectivePlacement.Hold} and {@code other}.
     *
     * <p>{@code mobId == -1} is the clear state.
     */
    public record State(int mobId, PerspectivePlacement.Hold hold, double other) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Fwip.id("perspective_state"));
        /**
         * Encoder and decoder must keep the same order: var-int mobId, then the eleven Hold
         * doubles in record order d0 through reach, then other.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buf, s) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, s.mobId());
                    PerspectivePlacement.Hold h = s.hold();
                    buf.writeDouble(h.d0());
                    buf.writeDouble(h.uw());
                    buf.writeDouble(h.uh());
                    buf.writeDouble(h.s0());
                    buf.writeDouble(h.trueMin());
                    buf.writeDouble(h.trueMax());
                    buf.writeDouble(h.physMin());
                    buf.writeDouble(h.physMax());
                    buf.writeDouble(h.near());
                    buf.writeDouble(h.far());
                    buf.writeDouble(h.reach());
                    buf.writeDouble(s.other());
                },
                buf -> {
                    int id = ByteBufCodecs.VAR_INT.decode(buf);
                    // Reads in Hold's constructor order; any change to Hold's components must be
                    // mirrored in the encoder above.
                    PerspectivePlacement.Hold h = new PerspectivePlacement.Hold(
                            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble());
                    return new State(id, h, buf.readDouble());
                });

        /**
         * The all-zero Hold fails Hold.valid(), since d0 must exceed 1e-6, so nothing is placed
         * from it.
         */
        public static State none() { return new State(-1, new PerspectivePlacement.Hold(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), 0.0); }

        @Override public Type<State> type() { return TYPE; }
    }

    /**
     * Serverbound guard rules for grabs and for pushes.
     */
    static final ServerboundGuard.Rules RULES = new ServerboundGuard.Rules(30, 20.0, false);
    static final ServerboundGuard.Rules PUSH_RULES = new ServerboundGuard.Rules(40, 25.0, true);

    /** Client-side handler for incoming states, if one is set. */
    public static @Nullable Consumer<State> clientHandler;

    /**
     * Serverbound payloads pass through their guard rules before the handler; clientbound states
     * go to clientHandler.
     */
    static void register() {
        FwipPayloads.serverbound(Grab.TYPE, Grab.CODEC, RULES, PerspectiveGrabs::onPayload);
        FwipPayloads.serverbound(Push.TYPE, Push.CODEC, PUSH_RULES, PerspectiveGrabs::onPush);
        FwipNetwork.INSTANCE.registerClientbound(State.TYPE, State.CODEC, p -> {
            // Read once so the null check and the call see the same handler even if the field is
            // reassigned meanwhile; with no handler the state is dropped.
            var h = clientHandler;
            if (h != null) h.accept(p);
        });
    }
}
