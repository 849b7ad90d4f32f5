package com.milelor.fwip.dart.behavior.trap;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.TypedEntityData;

/**
 * Everything needed to put a sealed mob back: a full respawn snapshot of the entity, the body pose it
 * had when sealed, and the footprint the cocoon occupies.
 */
public record AmberMob(TypedEntityData<EntityType<?>> mob, Pose pose, Size size) {

    /**
     * The size is saved by its lowercase name, so renaming a Size constant breaks stored cocoons.
     */
    public static final Codec<AmberMob> CODEC = RecordCodecBuilder.create(i -> i.group(
        TypedEntityData.codec(EntityType.CODEC).fieldOf("mob").forGetter(AmberMob::mob),
        Pose.CODEC.fieldOf("pose").forGetter(AmberMob::pose),
        Size.CODEC.fieldOf("size").forGetter(AmberMob::size)).apply(i, AmberMob::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, AmberMob> STREAM_CODEC = StreamCodec.composite(
        TypedEntityData.streamCodec(EntityType.STREAM_CODEC), AmberMob::mob,
        Pose.STREAM_CODEC, AmberMob::pose,
        Size.STREAM_CODEC, AmberMob::size, AmberMob::new);

    /**
     * The mob's pose at sealing time.
     *
     * @param bodyYaw   yBodyRot
     * @param headYaw   yHeadRot
     * @param pitch     xRot
     * @param walkPos   walk animation position
     * @param walkSpeed walk animation speed, clamped to 1
     * @param age       tickCount at sealing
     */
    public record Pose(float bodyYaw, float headYaw, float pitch, float walkPos, float walkSpeed, float age) {

        public static final Codec<Pose> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("body_yaw").forGetter(Pose::bodyYaw),
            Codec.FLOAT.fieldOf("head_yaw").forGetter(Pose::headYaw),
            Codec.FLOAT.fieldOf("pitch").forGetter(Pose::pitch),
            Codec.FLOAT.fieldOf("walk_pos").forGetter(Pose::walkPos),
            Codec.FLOAT.fieldOf("walk_speed").forGetter(Pose::walkSpeed),
            Codec.FLOAT.fieldOf("age").forGetter(Pose::age)).apply(i, Pose::new));

        public static final StreamCodec<ByteBuf, Pose> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, Pose::bodyYaw, ByteBufCodecs.FLOAT, Pose::headYaw,
            ByteBufCodecs.FLOAT, Pose::pitch,
            ByteBufCodecs.FLOAT, Pose::walkPos, ByteBufCodecs.FLOAT, Pose::walkSpeed,
            ByteBufCodecs.FLOAT, Pose::age, Pose::new);

        /**
         * The walk speed is capped at 1 and the age is stored as a float tick count.
         */
        public static Pose of(final LivingEntity entity) {
            return new Pose(entity.yBodyRot, entity.getYHeadRot(), entity.getXRot(),
                entity.walkAnimation.position(), Math.min(1.0F, entity.walkAnimation.speed()), entity.tickCount);
        }

        /** Same pose with body and head yaw turned by the given degrees. */
        public Pose turned(final float degrees) {
            // The yaws are not wrapped here, so results may fall outside -180 to 180.
            return new Pose(bodyYaw + degrees, headYaw + degrees, pitch, walkPos, walkSpeed, age);
        }
    }

    /** Cocoon footprint - a 1x1x1 room, a 1x1x2 tall one, or the symmetric 2x2x2 big one. */
    public enum Size implements StringRepresentable {

        SMALL(1, 1),
        TALL(1, 2),
        BIG(2, 2);

        public static final Codec<Size> CODEC = StringRepresentable.fromEnum(Size::values);
        /**
         * The size is sent by ordinal, so constant order is part of the network format. floorMod
         * folds any id into range: 4 becomes TALL and -1 becomes BIG.
         */
        public static final StreamCodec<ByteBuf, Size> STREAM_CODEC = ByteBufCodecs.idMapper(
            i -> values()[Math.floorMod(i, values().length)], Size::ordinal);

        /** Footprint horizontal extent in blocks. */
        public final int width;
        /** Footprint vertical extent in blocks. */
        public final int height;

        Size(final int width, final int height) {
            this.width = width;
            this.height = height;
        }

        public int parts() {
            // Number of cells: SMALL 1, TALL 2, BIG 8.
            return width * width * height;
        }

        /** The smallest footprint the mob's bounding box fits into. */
        public static Size fit(final float bbWidth, final float bbHeight) {
            // Any width over 1 goes to BIG whatever the height. Width 0.9 with height 1.95 is
            // TALL; width 1.4 with height 0.9 is BIG.
            if (bbWidth <= 1.0F && bbHeight <= 1.0F) {
                return SMALL;
            }
            if (bbWidth <= 1.0F && bbHeight <= 2.0F) {
                return TALL;
            }
            return BIG;
        }

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the name, and so the saved value, the same under every default
            // locale.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
