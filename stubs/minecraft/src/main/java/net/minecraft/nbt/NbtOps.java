// Stand-in for Minecraft's NbtOps: only what this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    /**
     * In this stub the empty value is a new, empty CompoundTag, unlike Minecraft's NbtOps, which
     * returns the end tag (EndTag.INSTANCE).
     */
    @Override
    public Tag empty() {
        return new CompoundTag();
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    /**
     * This stub always builds a plain ListTag, unlike Minecraft's NbtOps, which can produce a
     * byte, int or long array tag when every element is of that one numeric type.
     */
    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String key : c.keySet()) out.put(key, c.get(key));
        return DataResult.success(out);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case ByteTag t -> outOps.createByte(t.value());
            case ShortTag t -> outOps.createShort(t.value());
            case IntTag t -> outOps.createInt(t.value());
            case LongTag t -> outOps.createLong(t.value());
            case FloatTag t -> outOps.createFloat(t.value());
            case DoubleTag t -> outOps.createDouble(t.value());
            case StringTag t -> outOps.createString(t.value());
            case ListTag t -> outOps.createList(t.stream().map(e -> convertTo(outOps, e)));
            case CompoundTag t -> {
                Map<String, U> out = new LinkedHashMap<>();
                for (String key : t.keySet()) out.put(key, convertTo(outOps, t.get(key)));
                yield outOps.createMap(out);
            }
            default -> outOps.empty();
        };
    }
}
