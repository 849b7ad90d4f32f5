// Stand-in for Minecraft's EntityDataSerializers: only what this mod calls.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The serializers of synced entity values, numbered in registration order. */
public final class EntityDataSerializers {
    /**
     * Ids follow the order of the register calls below, starting at 0. Minecraft registers more
     * serializers, so the ids agree only from BYTE to STRING (0 to 4). From BOOLEAN on, which gets
     * 5 here, this stub's id for a serializer differs from the game's id for the same one.
     */
    private static final List<EntityDataSerializer<?>> BY_ID = new ArrayList<>();

    public static final EntityDataSerializer<Byte> BYTE = register(EntityDataSerializer.forValueType(
            StreamCodec.<ByteBuf, Byte>of((buf, v) -> buf.writeByte(v), ByteBuf::readByte)));
    public static final EntityDataSerializer<Integer> INT = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT));
    public static final EntityDataSerializer<Long> LONG = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG));
    public static final EntityDataSerializer<Float> FLOAT = register(EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT));
    public static final EntityDataSerializer<String> STRING = register(EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8));
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(EntityDataSerializer.forValueType(ByteBufCodecs.BOOL));
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = register(EntityDataSerializer.forValueType(BlockPos.STREAM_CODEC));
    public static final EntityDataSerializer<Direction> DIRECTION = register(EntityDataSerializer.forValueType(
            ByteBufCodecs.idMapper(Direction::from3DDataValue, Direction::get3DDataValue)));
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = register(EntityDataSerializer.forValueType(StreamCodec.<ByteBuf, Vector3fc>of(
            (buf, v) -> buf.writeFloat(v.x()).writeFloat(v.y()).writeFloat(v.z()),
            buf -> new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()))));
    public static final EntityDataSerializer<Quaternionfc> QUATERNION = register(EntityDataSerializer.forValueType(StreamCodec.<ByteBuf, Quaternionfc>of(
            (buf, q) -> buf.writeFloat(q.x()).writeFloat(q.y()).writeFloat(q.z()).writeFloat(q.w()),
            buf -> new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()))));
    public static final EntityDataSerializer<HumanoidArm> HUMANOID_ARM = register(EntityDataSerializer.forValueType(
            ByteBufCodecs.idMapper(i -> HumanoidArm.values()[Math.floorMod(i, HumanoidArm.values().length)], HumanoidArm::ordinal)));

    public static final EntityDataSerializer<ItemStack> ITEM_STACK = register(new EntityDataSerializer<>() {
        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, ItemStack> codec() {
            return ItemStack.OPTIONAL_STREAM_CODEC;
        }

        @Override
        public ItemStack copy(ItemStack value) {
            return value.copy();
        }
    });
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = register(EntityDataSerializer.forValueType(
            ByteBufCodecs.VAR_INT.map(Block::stateById, Block::getId)));

    public static final EntityDataSerializer<Pose> POSE = register(EntityDataSerializer.forValueType(
            ByteBufCodecs.idMapper(i -> Pose.values()[Math.floorMod(i, Pose.values().length)], Pose::ordinal)));

    public static final EntityDataSerializer<ResolvableProfile> RESOLVABLE_PROFILE = register(EntityDataSerializer.forValueType(
            StreamCodec.<ByteBuf, ResolvableProfile, UUID, String>composite(
                    UUIDUtil.STREAM_CODEC, p -> p.partialProfile().id(),
                    ByteBufCodecs.stringUtf8(16), p -> p.partialProfile().name(),
                    (id, name) -> ResolvableProfile.createResolved(new GameProfile(id, name)))));

    private EntityDataSerializers() {
    }

    public static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        BY_ID.add(serializer);
        return serializer;
    }

    public static EntityDataSerializer<?> getSerializer(int id) {
        return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
    }

    public static int getSerializedId(EntityDataSerializer<?> serializer) {
        return BY_ID.indexOf(serializer);
    }
}
