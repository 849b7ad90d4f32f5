// Stand-in for Minecraft's TypedEntityData: only what this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Saved data of an entity (or block entity) together with its type; the tag holds no "id". */
public final class TypedEntityData<IdType> {
    private final IdType type;
    private final CompoundTag tag;

    private TypedEntityData(IdType type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    /** The data of a thing of this type; an "id" in the tag is dropped, the type says it. */
    public static <IdType> TypedEntityData<IdType> of(IdType type, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        return new TypedEntityData<>(type, copy);
    }

    /** Written as the tag with the type's id under "id". */
    public static <IdType> Codec<TypedEntityData<IdType>> codec(Codec<IdType> idCodec) {
        return CompoundTag.CODEC.flatXmap(
                tag -> {
                    Tag id = tag.get("id");
                    if (id == null) {
                        return DataResult.error(() -> "Missing id in entity data " + tag);
                    }
                    return idCodec.parse(NbtOps.INSTANCE, id).map(t -> of(t, tag));
                },
                data -> idCodec.encodeStart(NbtOps.INSTANCE, data.type).map(id -> {
                    CompoundTag out = data.tag.copy();
                    out.put("id", id);
                    return out;
                }));
    }

    public static <B extends ByteBuf, IdType> StreamCodec<B, TypedEntityData<IdType>> streamCodec(
            StreamCodec<? super B, IdType> idCodec) {
        return StreamCodec.composite(idCodec, TypedEntityData::type, ByteBufCodecs.COMPOUND_TAG,
                TypedEntityData::copyTagWithoutId, TypedEntityData::of);
    }

    public IdType type() {
        return type;
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    public CompoundTag copyTagWithoutId() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypedEntityData<?> d && type.equals(d.type) && tag.equals(d.tag);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + tag.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + tag;
    }
}
