package com.milelor.fwip.stuck;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A dart stuck in a host entity, kept as data on the host.
 *
 * <p>{@code localPos}, {@code localYaw} and {@code localPitch} are in the host's body-local frame (see
 * {@link StuckDarts#toLocal}), so the dart follows the host as it turns. {@code hostScale} is the host's scale when the
 * dart stuck. {@code stuckAt} is the game time the dart stuck, {@code stage} the wound stage, and {@code pullRefused}
 * marks a dart whose pull was refused.
 */
public record StuckDart(
        int serial,
        Identifier dartType,
        boolean barbed,
        BodyPart part,
        Vec3 localPos,
        float localYaw,
        float localPitch,
        long stuckAt,
        Optional<UUID> shooter,
        int stage,
        boolean pullRefused,
        float hostScale
) {
    /**
     * Saved form. The dart type is stored under "type". Barbed, shooter, stage, pull_refused and
     * host_scale may be absent and then take their defaults.
     */
    public static final Codec<StuckDart> CODEC = RecordCodecBuilder.create(in -> in.group(
                    Codec.INT.fieldOf("serial").forGetter(StuckDart::serial),
                    Identifier.CODEC.fieldOf("type").forGetter(StuckDart::dartType),
                    Codec.BOOL.optionalFieldOf("barbed", false).forGetter(StuckDart::barbed),
                    BodyPart.CODEC.fieldOf("part").forGetter(StuckDart::part),
                    Vec3.CODEC.fieldOf("pos").forGetter(StuckDart::localPos),
                    Codec.FLOAT.fieldOf("yaw").forGetter(StuckDart::localYaw),
                    Codec.FLOAT.fieldOf("pitch").forGetter(StuckDart::localPitch),
                    Codec.LONG.fieldOf("stuck_at").forGetter(StuckDart::stuckAt),
                    UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(StuckDart::shooter),
                    Codec.INT.optionalFieldOf("stage", 0).forGetter(StuckDart::stage),
                    Codec.BOOL.optionalFieldOf("pull_refused", false).forGetter(StuckDart::pullRefused),
                    /* Defaults to 1 for data saved without it. */
                    Codec.FLOAT.optionalFieldOf("host_scale", 1.0F).forGetter(StuckDart::hostScale)
            ).apply(in, StuckDart::new));

    /**
     * The synced form. It leaves out the shooter and the pull-refused flag, and sends the position as floats.
     */
    public static final StreamCodec<ByteBuf, StuckDart> STREAM_CODEC = new StreamCodec<>() {
        // The field order here must match encode exactly. The shooter decodes as empty and
        // pullRefused as false, so a decoded dart never carries either.
        @Override
        public StuckDart decode(ByteBuf buf) {
            int serial = ByteBufCodecs.VAR_INT.decode(buf);
            Identifier type = Identifier.STREAM_CODEC.decode(buf);
            boolean barbed = buf.readBoolean();
            BodyPart part = BodyPart.STREAM_CODEC.decode(buf);
            // The position arrives as floats, so it can differ slightly from the saved doubles.
            Vec3 pos = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
            float yaw = buf.readFloat();
            float pitch = buf.readFloat();
            long stuckAt = ByteBufCodecs.VAR_LONG.decode(buf);
            int stage = ByteBufCodecs.VAR_INT.decode(buf);
            float hostScale = buf.readFloat();
            return new StuckDart(serial, type, barbed, part, pos, yaw, pitch, stuckAt, Optional.empty(), stage, false, hostScale);
        }

        @Override
        public void encode(ByteBuf buf, StuckDart d) {
            ByteBufCodecs.VAR_INT.encode(buf, d.serial);
            Identifier.STREAM_CODEC.encode(buf, d.dartType);
            buf.writeBoolean(d.barbed);
            BodyPart.STREAM_CODEC.encode(buf, d.part);
            buf.writeFloat((float) d.localPos.x);
            buf.writeFloat((float) d.localPos.y);
            buf.writeFloat((float) d.localPos.z);
            buf.writeFloat(d.localYaw);
            buf.writeFloat(d.localPitch);
            ByteBufCodecs.VAR_LONG.encode(buf, d.stuckAt);
            ByteBufCodecs.VAR_INT.encode(buf, d.stage);
            buf.writeFloat(d.hostScale);
        }
    };

    /** The shooter's UUID, or {@code null} if there is none. */
    public @Nullable UUID shooterOrNull() {
        return shooter.orElse(null);
    }

    /**
     * {@link #localPos} rescaled from {@link #hostScale} to {@code currentScale}, so the wound stays on the same spot as
     * the host grows or shrinks. A near-zero stored scale counts as 1.
     */
    public Vec3 woundLocal(float currentScale) {
        // The threshold keeps the division below away from a zero or tiny stored scale.
        float at = hostScale > 1.0E-30F ? hostScale : 1.0F;
        // A dart stuck at scale 1 at (0, 1.2, 0.3) has its wound at (0, 2.4, 0.6) once the host is
        // at scale 2. An equal scale returns localPos itself.
        return currentScale == at ? localPos : localPos.scale(currentScale / at);
    }

    /** A copy at another wound stage. */
    public StuckDart withStage(int newStage) {
        // The serial is kept, so StuckDarts.update can put this copy in place of the original.
        return new StuckDart(serial, dartType, barbed, part, localPos, localYaw, localPitch, stuckAt, shooter, newStage, pullRefused, hostScale);
    }

    /** A copy marked as having had a pull refused. */
    public StuckDart withPullRefused() {
        return new StuckDart(serial, dartType, barbed, part, localPos, localYaw, localPitch, stuckAt, shooter, stage, true, hostScale);
    }

    /** A copy with {@link #stuckAt} restamped, which restarts its fall-out timer. */
    public StuckDart withStuckAt(long newTime) {
        // Every other field is kept, so the stage and the part do not reset.
        return new StuckDart(serial, dartType, barbed, part, localPos, localYaw, localPitch, newTime, shooter, stage, pullRefused, hostScale);
    }
}
