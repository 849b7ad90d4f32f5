package com.milelor.fwip.stuck;

import io.netty.buffer.ByteBuf;

import java.util.function.IntFunction;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ByIdMap;
import net.minecraft.util.StringRepresentable;

/**
 * The part of the host a dart is stuck in. Stored on the {@link StuckDart}, each part belongs to a coarse {@link Group}.
 */
public enum BodyPart implements StringRepresentable {
    /**
     * The stream codec sends the id and the data codec saves the name, so changing either one
     * breaks data already written.
     */
    HEAD(0, "head", Group.HEAD),
    BODY(1, "body", Group.BODY),
    LEFT_ARM(2, "left_arm", Group.ARM),
    RIGHT_ARM(3, "right_arm", Group.ARM),
    LEFT_LEG(4, "left_leg", Group.LEG),
    RIGHT_LEG(5, "right_leg", Group.LEG),
    TAIL(6, "tail", Group.BODY),
    LEFT_WING(7, "left_wing", Group.ARM),
    RIGHT_WING(8, "right_wing", Group.ARM),

    /* Only resolved from ender dragon segments. The id is what is saved and sent. */
    NECK(10, "neck", Group.HEAD),
    /**
     * Declared after NECK, so ordinal and id differ here. ByIdMap.continuous needs the ids to
     * cover 0..10 with no gaps.
     */
    ROOT(9, "root", Group.BODY);

    /** The coarse grouping of body parts. */
    public enum Group {HEAD, BODY, ARM, LEG}

    public static final EnumCodec<BodyPart> CODEC = StringRepresentable.fromEnum(BodyPart::values);

    /**
     * An id outside 0..10 decodes as HEAD, the part with id 0.
     */
    private static final IntFunction<BodyPart> BY_ID = ByIdMap.continuous(bodyPart -> bodyPart.id, values(), ByIdMap.OutOfBoundsStrategy.ZERO);
    public static final StreamCodec<ByteBuf, BodyPart> STREAM_CODEC = ByteBufCodecs.idMapper(BY_ID, bodyPart -> bodyPart.id);

    private final int id;
    private final String name;
    private final Group group;

    BodyPart(int id, String name, Group group) {
        this.id = id;
        this.name = name;
        this.group = group;
    }

    public Group group() {
        return group;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
