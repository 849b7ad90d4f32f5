/*
 * Carries one dash event from server to client: either a start with its full plan or a bare
 * release for an entity. The encoder writes the kind and entity id first and stops there for
 * anything but START. The decoder reads back in the same order, throws on waypoint counts outside
 * 0 to 64 or non-finite coordinates, and normalises the yaw, flags and limit before building the
 * record. register() wires the codec as clientbound only, and each received payload is passed to
 * clientHandler when one is set; otherwise it is dropped.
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
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One dash, sent from server to client: where it stands, where it dives, and
 * the waypoints between.
 *
 * <h2>Wire</h2>
 * <pre>
 *   VarInt kind                      0 = start, 1 = release
 *   VarInt entityId
 *   — start:
 *   VarInt doorId
 *   3×f64  stand
 *   3×f64  dive
 *   f32    faceYaw
 *   VarInt flags                     bit 0 backpedal, bit 1 stomp, bit 2 trapdoor
 *   VarInt limit
 *   VarInt n                         waypoints [0..64]
 *   n × 3×f64 path
 *   — release: nothing more</pre>
 *
 * <p>The writer truncates the path to 64 points; the reader rejects more.
 * {@code limit} is clamped to [0, 72000].
 */
public record DoorDashPayload(
    int kind,
    int entityId,
    int doorId,
    Vec3 stand,
    Vec3 dive,
    float faceYaw,
    int flags,
    int limit,
    List<Vec3> path)
    implements CustomPacketPayload {
  /**
   * The decoder treats any kind other than START as a release, so an unknown kind still decodes
   * cleanly.
   */
  public static final int START = 0;
  public static final int RELEASE = 1;

  /**
   * Single-bit values that combine with OR; has(STOMP | TRAPDOOR) is true when either bit is set.
   */
  public static final int BACKPEDAL = 1;
  public static final int STOMP = 2;
  public static final int TRAPDOOR = 4;

  public static final int MAX_POINTS = 64;

  public static final CustomPacketPayload.Type<DoorDashPayload> TYPE =
      new CustomPacketPayload.Type<>(Fwip.id("wrong_door_dash"));

  public static final StreamCodec<RegistryFriendlyByteBuf, DoorDashPayload> CODEC =
      StreamCodec.of(
          (buf, p) -> {
            ByteBufCodecs.VAR_INT.encode(buf, p.kind());
            ByteBufCodecs.VAR_INT.encode(buf, p.entityId());
            // A release is therefore only two VarInts on the wire, and the decoder stops at the
            // same point.
            if (p.kind() != START) {
              return;
            }
            ByteBufCodecs.VAR_INT.encode(buf, p.doorId());
            writeVec(buf, p.stand());
            writeVec(buf, p.dive());
            buf.writeFloat(p.faceYaw());
            ByteBufCodecs.VAR_INT.encode(buf, p.flags());
            ByteBufCodecs.VAR_INT.encode(buf, p.limit());
            // A 70-point path writes n = 64 and only its first 64 points; the last six are
            // dropped.
            int n = Math.min(MAX_POINTS, p.path().size());
            ByteBufCodecs.VAR_INT.encode(buf, n);
            for (int i = 0; i < n; i++) {
              writeVec(buf, p.path().get(i));
            }
          },
          buf -> {
            int kind = ByteBufCodecs.VAR_INT.decode(buf);
            int id = ByteBufCodecs.VAR_INT.decode(buf);
            if (kind != START) {
              return release(id);
            }
            int door = ByteBufCodecs.VAR_INT.decode(buf);
            Vec3 stand = readVec(buf);
            Vec3 dive = readVec(buf);
            float yaw = buf.readFloat();
            int flags = ByteBufCodecs.VAR_INT.decode(buf);
            int limit = ByteBufCodecs.VAR_INT.decode(buf);
            int n = ByteBufCodecs.VAR_INT.decode(buf);
            // n comes straight off the wire, so it is checked before it sizes the ArrayList; a bad
            // count fails the whole decode.
            if (n < 0 || n > MAX_POINTS) {
              throw new IllegalArgumentException("Wrong Door dash: " + n + " waypoints");
            }
            List<Vec3> path = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
              path.add(readVec(buf));
            }
            // a non-finite yaw would turn every bearing NaN
            if (!Float.isFinite(yaw)) {
              yaw = 0;
            }
            // Unknown flag bits are masked off, so 13 (binary 1101) becomes 5, BACKPEDAL plus
            // TRAPDOOR. The limit is clamped, so -5 becomes 0 and 100000 becomes 72000.
            return new DoorDashPayload(
                START,
                id,
                door,
                stand,
                dive,
                yaw,
                flags & (BACKPEDAL | STOMP | TRAPDOOR),
                Math.max(0, Math.min(limit, 72000)),
                List.copyOf(path));
          });

  /**
   * Three raw doubles, 24 bytes a point, in x, y, z order to match readVec.
   */
  private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
    buf.writeDouble(v.x);
    buf.writeDouble(v.y);
    buf.writeDouble(v.z);
  }

  private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
    double x = buf.readDouble();
    double y = buf.readDouble();
    double z = buf.readDouble();
    // Applies to stand, dive and every waypoint; a NaN or infinite coordinate aborts the decode.
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
      throw new IllegalArgumentException("Wrong Door dash: bad point");
    }
    return new Vec3(x, y, z);
  }

  /**
   * The door id, points, yaw, flags and limit are fixed filler values, which the encoder never
   * writes for a release.
   */
  public static DoorDashPayload release(int entityId) {
    return new DoorDashPayload(RELEASE, entityId, -1, Vec3.ZERO, Vec3.ZERO, 0, 0, 0, List.of());
  }

  public boolean has(int flag) {
    return (flags & flag) != 0;
  }

  @Override
  public CustomPacketPayload.Type<DoorDashPayload> type() {
    return TYPE;
  }

  /**
   * Static and null until the client side sets it. It is read once into a local, so the null check
   * and the call use the same handler.
   */
  public static @Nullable Consumer<DoorDashPayload> clientHandler;

  /**
   * Registers the payload in the clientbound direction only, so only the client side decodes it.
   */
  static void register() {
    FwipNetwork.INSTANCE.registerClientbound(
        TYPE,
        CODEC,
        p -> {
          Consumer<DoorDashPayload> h = clientHandler;
          if (h != null) {
            h.accept(p);
          }
        });
  }
}
