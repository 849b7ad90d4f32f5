// Stand-in for Minecraft's NbtIo: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Binary NBT: a type byte, an empty name, then the compound's payload; files hold it gzipped. A list's elements share
 * one type; a list of mixed types is kept as compounds.
 */
public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    /** Writes the compound, gzipped, to the file (as saved data and level.dat are kept). */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // The file is opened with the default create, truncate and write options. Minecraft's
        // NbtIo also passes the SYNC option when it writes compressed NBT.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            return read(in, accounter);
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(type, in, accounter, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.value());
            case ShortTag t -> out.writeShort(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case FloatTag t -> out.writeFloat(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case ListTag t -> {
                // A list of mixed types is written as compounds, each element that is not one wrapped as {"": e}.
                byte first = t.isEmpty() ? 0 : t.get(0).getId();
                boolean mixed = t.stream().anyMatch(e -> e.getId() != first);
                out.writeByte(mixed ? Tag.TAG_COMPOUND : first);
                out.writeInt(t.size());
                for (Tag e : t) {
                    writePayload(mixed && !(e instanceof CompoundTag c && !isWrapper(c)) ? wrap(e) : e, out);
                }
            }
            case CompoundTag t -> {
                for (String key : t.keySet()) {
                    Tag e = t.get(key);
                    out.writeByte(e.getId());
                    out.writeUTF(key);
                    writePayload(e, out);
                }
                out.writeByte(0);
            }
            default -> throw new IOException("Unknown tag " + tag);
        }
    }

    /** A compound that only wraps an element of a mixed list. */
    private static boolean isWrapper(CompoundTag tag) {
        return tag.size() == 1 && tag.contains("");
    }

    private static CompoundTag wrap(Tag element) {
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("", element);
        return wrapper;
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        // The depth limit is checked here and raised as a checked IOException. In Minecraft, the
        // NbtAccounter tracks depth itself and throws its own unchecked exception.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        // Every tag is charged a flat 8 bytes, and strings another 2 per char. Minecraft charges
        // each tag type its own size, so a given quota runs out at a different point than in the
        // game.
        accounter.accountBytes(8);
        return switch (type) {
            case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING -> {
                String s = in.readUTF();
                accounter.accountBytes(2L * s.length());
                yield StringTag.valueOf(s);
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int n = in.readInt();
                if (n < 0) throw new IOException("Negative list length " + n);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    Tag e = readPayload(elementType, in, accounter, depth + 1);
                    list.add(e instanceof CompoundTag c && isWrapper(c) ? c.get("") : e);
                }
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != 0) {
                    String key = in.readUTF();
                    c.put(key, readPayload(t, in, accounter, depth + 1));
                }
                yield c;
            }
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
