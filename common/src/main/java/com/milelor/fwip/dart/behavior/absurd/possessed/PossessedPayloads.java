package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.ServerboundGuard;
import com.milelor.fwip.platform.FwipNetwork;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Network payloads for possessed buildings:
 *
 * <ul>
 *   <li><b>{@link Shape}</b> (clientbound): a building's shape, sent in parts.</li>
 *   <li><b>{@link Release}</b> (serverbound): the player releases their building.</li>
 *   <li><b>{@link HelmControls}</b> (serverbound): the helm rider's suck and camera state.</li>
 *   <li><b>{@link Spit}</b> (serverbound): the player makes their building spit.</li>
 * </ul>
 */
public final class PossessedPayloads {
    private PossessedPayloads() {}

    /**
     * One part of a building's shape blob; {@code part} counts from 0 up to {@code parts - 1}.
     */
    public record Shape(int entityId, int version, int part, int parts, byte[] data) implements CustomPacketPayload {
        public static final Type<Shape> TYPE = new Type<>(Fwip.id("building_shape"));

        /** Max bytes per part. */
        public static final int MAX_PART = 512 * 1024;

        /** Max parts per shape. */
        public static final int MAX_PARTS = 4096;

        /**
         * Worst case, 4096 parts of 512 KiB each is 2 GiB, one byte past Integer.MAX_VALUE. So any
         * byte array fits in the part count.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Shape> CODEC = StreamCodec.of((buf, s) -> {
            ByteBufCodecs.VAR_INT.encode(buf, s.entityId());
            ByteBufCodecs.VAR_INT.encode(buf, s.version());
            ByteBufCodecs.VAR_INT.encode(buf, s.part());
            ByteBufCodecs.VAR_INT.encode(buf, s.parts());
            // byteArray(MAX_PART) refuses arrays longer than MAX_PART on both encode and decode.
            // Parts built by parts() with MAX_PART never exceed it.
            ByteBufCodecs.byteArray(MAX_PART).encode(buf, s.data());
        }, buf -> {
            int id = ByteBufCodecs.VAR_INT.decode(buf);
            int version = ByteBufCodecs.VAR_INT.decode(buf);
            int part = ByteBufCodecs.VAR_INT.decode(buf);
            int parts = ByteBufCodecs.VAR_INT.decode(buf);
            // The header is checked before the data is read, so a bad part index fails without
            // reading the array. Valid parts satisfy 0 <= part < parts <= MAX_PARTS.
            if (parts < 1 || parts > MAX_PARTS || part < 0 || part >= parts) {
                throw new DecoderException("bad building shape part " + part + "/" + parts);
            }
            return new Shape(id, version, part, parts, ByteBufCodecs.byteArray(MAX_PART).decode(buf));
        });

        @Override public Type<Shape> type() { return TYPE; }
    }

    /**
     * Helm controls as one bitmask byte: bit0 = suck, bit1 = third person.
     * Any other bit set is rejected.
     */
    public record HelmControls(boolean suck, boolean thirdPerson) implements CustomPacketPayload {
        public static final Type<HelmControls> TYPE = new Type<>(Fwip.id("building_helm_controls"));

        public static final StreamCodec<RegistryFriendlyByteBuf, HelmControls> CODEC = StreamCodec.of((buf, c) -> {
            // Bit 0 carries suck and bit 1 carries third person. Only values 0 to 3 are ever
            // written.
            buf.writeByte((c.suck() ? 1 : 0) | (c.thirdPerson() ? 2 : 0));
        }, buf -> {
            // readByte is signed, so a set high bit gives a negative value. The mask check rejects
            // that as well.
            int b = buf.readByte();
            if ((b & ~0b11) != 0) throw new DecoderException("bad helm controls " + b);
            return new HelmControls((b & 1) != 0, (b & 2) != 0);
        });

        @Override public Type<HelmControls> type() { return TYPE; }
    }

    /**
     * The player asks their building to spit; carries no data.
     */
    public record Spit() implements CustomPacketPayload {
        public static final Type<Spit> TYPE = new Type<>(Fwip.id("building_spit"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Spit> CODEC = StreamCodec.unit(new Spit());

        @Override public Type<Spit> type() { return TYPE; }
    }

    public record Release() implements CustomPacketPayload {
        public static final Type<Release> TYPE = new Type<>(Fwip.id("building_release"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Release> CODEC = StreamCodec.unit(new Release());

        @Override public Type<Release> type() { return TYPE; }
    }

    // ---------------- guard rules --------------

    public static final ServerboundGuard.Rules RELEASE_RULES = new ServerboundGuard.Rules(2, 0.5, true);
    public static final ServerboundGuard.Rules HELM_RULES = new ServerboundGuard.Rules(8, 6.0, true);
    public static final ServerboundGuard.Rules SPIT_RULES = new ServerboundGuard.Rules(3, 1.0, true);

    /** Client-side handler for shape parts; null when no client has set one. */
    public static @Nullable Consumer<Shape> clientHandler;

    static void register() {
        FwipPayloads.serverbound(Release.TYPE, Release.CODEC, RELEASE_RULES, (p, player) -> {
            PossessedBuildingDart.releaseByKey(player);
        });
        FwipPayloads.serverbound(HelmControls.TYPE, HelmControls.CODEC, HELM_RULES, (p, player) -> {
            // Only a player riding a possessed building steers it.
            Entity vehicle = player.getVehicle();
            // Controls from a player who is not riding a possessed building are dropped without
            // reply.
            if (vehicle instanceof PossessedBuildingEntity house) {
                house.helm().controls(player, p.suck(), p.thirdPerson());
            }
        });
        FwipPayloads.serverbound(Spit.TYPE, Spit.CODEC, SPIT_RULES, (p, player) -> {
            PossessedBuildingDart.spitByKey(player);
        });
        FwipNetwork.INSTANCE.registerClientbound(Shape.TYPE, Shape.CODEC, p -> {
            // The handler is read once into a local, so a reassignment between the null check and
            // the call cannot null it.
            Consumer<Shape> h = clientHandler;
            if (h != null) h.accept(p);
        });
    }

    /**
     * Sends a shape blob to one player, split into parts.
     */
    static void send(ServerPlayer player, int entityId, int version, byte[] blob) {
        // The pair is recorded before any part is sent, in the same format that testWasSent looks
        // up.
        if (testRecording) TEST_SENT.add(entityId + ":" + player.getUUID());
        for (Shape s : parts(entityId, version, blob)) {
            FwipNetwork.INSTANCE.sendToPlayer(player, s);
        }
    }

    // ---- test recording of per-player sends --------------------------------------------------------------

    /** Entity id and player pairs sent to while recording is on. */
    private static final Set<String> TEST_SENT = ConcurrentHashMap.newKeySet();

    /**
     * Turning recording on or off both clear earlier records.
     */
    public static void testRecord(boolean on) { testRecording = on; TEST_SENT.clear(); }
    private static volatile boolean testRecording;

    public static boolean testWasSent(int entityId, UUID player) {
        // The key must match the entityId:uuid format written in send.
        return TEST_SENT.contains(entityId + ":" + player);
    }

    /** Sends a shape blob, split into parts, to every player tracking the entity. */
    static void sendTracking(Entity entity, int version, byte[] blob) {
        // Every tracking player receives the same parts in order.
        for (Shape s : parts(entity.getId(), version, blob)) {
            FwipNetwork.INSTANCE.sendToTracking(entity, s);
        }
    }

    private static List<Shape> parts(int entityId, int version, byte[] blob) {
        return parts(entityId, version, blob, Shape.MAX_PART);
    }

    /**
     * Splits a blob into parts of at most {@code size} bytes; an empty blob still
     * yields one empty part.
     */
    public static List<Shape> parts(int entityId, int version, byte[] blob, int size) {
        // This is ceiling division with a floor of one part. For example, 1,200,000 bytes at
        // 524,288 bytes per part gives 3 parts: 524,288, 524,288 and 151,424. A size of zero
        // throws ArithmeticException.
        int parts = Math.max(1, (blob.length + size - 1) / size);
        List<Shape> out = new ArrayList<>(parts);
        for (int i = 0; i < parts; i++) {
            int from = i * size;
            // Only the last part can be shorter than size. For an empty blob it is empty.
            int to = Math.min(blob.length, from + size);
            out.add(new Shape(entityId, version, i, parts, Arrays.copyOfRange(blob, from, to)));
        }
        return out;
    }
}
