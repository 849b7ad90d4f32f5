/*
 * A clientbound packet that carries one photograph entity's network id and the client views of its
 * prisoners. of() builds the packet on the server from a PhotographEntity and keeps at most
 * Photo.CAPACITY prisoners. register() declares the packet type for both sides. On receipt it
 * forwards to clientHandler, and that field is read at arrival time, so client code may install
 * the handler after registration.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/** Server → client: the prisoners a photograph shows. */
public record PhotoSyncPayload(int entityId, List<Photo.View> prisoners) implements CustomPacketPayload {
    public static final Type<PhotoSyncPayload> TYPE = new Type<>(Fwip.id("camera_photo_sync"));

    /**
     * The list is capped at Photo.CAPACITY, the same limit of() enforces, so a payload built by
     * of() always fits.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoSyncPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            PhotoSyncPayload::entityId,
            Photo.View.STREAM_CODEC.apply(ByteBufCodecs.list(Photo.CAPACITY)),
            PhotoSyncPayload::prisoners,
            PhotoSyncPayload::new);

    /** Client-only handler for the packet; null until installed. */
    public static @Nullable Consumer<PhotoSyncPayload> clientHandler;

    /** Common registration: declared unconditionally, handled only when a client handler is installed. */
    static void register() {
        FwipNetwork.INSTANCE.registerClientbound(TYPE, CODEC, p -> {
            // Reads the static field once, so the null check and the call see the same handler.
            Consumer<PhotoSyncPayload> handler = clientHandler;
            if (handler != null) {
                handler.accept(p);
            }
        });
    }

    /**
     * Converts prisoners in the order prisoners() yields them.
     */
    public static PhotoSyncPayload of(PhotographEntity photo) {
        List<Photo.View> views = new ArrayList<>();
        for (Photo.Prisoner prisoner : photo.prisoners()) {
            // Stops at the cap, keeping the first ones. With 20 prisoners, the first 16 are sent
            // and the last 4 are dropped.
            if (views.size() >= Photo.CAPACITY) break;
            views.add(Photo.View.of(prisoner));
        }
        // getId is the entity's runtime network id, not the photograph's UUID, so the client looks
        // the photograph up as an entity.
        return new PhotoSyncPayload(photo.getId(), views);
    }

    @Override
    public Type<PhotoSyncPayload> type() {
        return TYPE;
    }
}
