package com.milelor.fwip.portal.misc;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server to client calls of the portal engine: a named method with a tag of arguments, sent over one channel
 * ({@code fwip:r}) and run by the handler the client registered under that name.
 */
public final class ImplRemoteProcedureCall {
    private ImplRemoteProcedureCall() {
    }

    /** One call: the method's name and its arguments. */
    public record Call(String method, CompoundTag args) implements CustomPacketPayload {
        public static final Type<Call> TYPE = new Type<>(Fwip.id("r"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Call> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Call::method,
                ByteBufCodecs.COMPOUND_TAG, Call::args,
                Call::new);

        @Override
        public Type<Call> type() {
            return TYPE;
        }
    }

    /** Client-side handlers by method name; empty on a dedicated server. */
    private static final Map<String, Consumer<CompoundTag>> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static boolean initDone;

    /** Registers the channel on both sides. Runs once. */
    public static void init() {
        if (initDone) return;
        initDone = true;
        FwipNetwork.INSTANCE.registerClientbound(Call.TYPE, Call.CODEC, call -> {
            Consumer<CompoundTag> handler = CLIENT_METHODS.get(call.method());
            if (handler == null) {
                Helper.err("Fwip portals: no client handler for remote call " + call.method());
                return;
            }
            handler.accept(call.args());
        });
    }

    /**
     * Client setup. The channel itself is registered by {@link #init}; the methods are added by the parts that
     * own them (see {@link MiscNetworking#initClient}), so there is nothing left to do here.
     */
    public static void initClient() {
    }

    static void registerClientMethod(String method, Consumer<CompoundTag> handler) {
        CLIENT_METHODS.put(method, handler);
    }

    /** Sends a call to one player, if that player's client listens on the channel. */
    static void sendToPlayer(ServerPlayer player, String method, CompoundTag args) {
        if (!FwipNetwork.INSTANCE.canSend(player, Call.TYPE)) return;
        FwipNetwork.INSTANCE.sendToPlayer(player, new Call(method, args));
    }
}
