package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * What the belly has to remember across restarts: which hosts have a dungeon (and in which cell on
 * {@link BellyDimension the grid}), and the way back out for each player. One record per host, one
 * return point per player.
 */
public final class BellyData extends SavedData {
    /** Everything needed to rebuild a host's dungeon. */
    public record Record(UUID host, String template, int cell, ResourceKey<Level> hostLevel,
                         Vec3 lastPos, int mites, long lastSeen) {
        /**
         * The field names are the persisted keys, so renaming one breaks existing saves. Every
         * field is required, and a record missing any field fails to decode.
         */
        static final Codec<Record> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("host").forGetter(Record::host),
                Codec.STRING.fieldOf("template").forGetter(Record::template),
                Codec.INT.fieldOf("cell").forGetter(Record::cell),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("host_level").forGetter(Record::hostLevel),
                Vec3.CODEC.fieldOf("last_pos").forGetter(Record::lastPos),
                Codec.INT.fieldOf("mites").forGetter(Record::mites),
                Codec.LONG.fieldOf("last_seen").forGetter(Record::lastSeen)
        ).apply(i, Record::new));
    }

    /** Where to put a player back when they leave the belly. */
    public record ReturnPoint(UUID player, ResourceKey<Level> level, Vec3 pos, float yaw) {
        static final Codec<ReturnPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(ReturnPoint::player),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("level").forGetter(ReturnPoint::level),
                Vec3.CODEC.fieldOf("pos").forGetter(ReturnPoint::pos),
                Codec.FLOAT.fieldOf("yaw").forGetter(ReturnPoint::yaw)
        ).apply(i, ReturnPoint::new));
    }

    /**
     * Both maps are saved as lists and keyed again on load. The lists are snapshots of the map
     * values.
     */
    private static final Codec<BellyData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Record.CODEC.listOf().fieldOf("dungeons").forGetter(d -> List.copyOf(d.records.values())),
            ReturnPoint.CODEC.listOf().fieldOf("returns").forGetter(d -> List.copyOf(d.returns.values()))
    ).apply(i, BellyData::new));

    public static final SavedDataType<BellyData> TYPE = new SavedDataType<>(
            Fwip.id("belly"), BellyData::new, CODEC, null);

    final Map<UUID, Record> records = new HashMap<>();
    final Map<UUID, ReturnPoint> returns = new HashMap<>();

    public BellyData() {
    }

    /**
     * If a saved list holds duplicate keys, the later entry wins.
     */
    private BellyData(List<Record> records, List<ReturnPoint> returns) {
        for (Record r : records) {
            this.records.put(r.host(), r);
        }
        for (ReturnPoint r : returns) {
            this.returns.put(r.player(), r);
        }
    }

    /**
     * Stored on the overworld so the data exists whether or not the belly level is loaded.
     */
    public static BellyData get(MinecraftServer server) {
        // Server-wide state, kept on the overworld's data storage.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * This returns the live map. Writes made through it do not mark the data dirty, so callers
     * must call setDirty themselves.
     */
    public Map<UUID, Record> records() {
        return records;
    }

    public Map<UUID, ReturnPoint> returns() {
        return returns;
    }

    void putRecord(Record record) {
        records.put(record.host(), record);
        setDirty();
    }

    /**
     * The data is only marked dirty when a record was actually removed.
     */
    void removeRecord(UUID host) {
        if (records.remove(host) != null) {
            setDirty();
        }
    }

    /** Overwrites — one return point per player, the latest one wins. */
    void putReturn(ReturnPoint returnPoint) {
        // Record equality covers every component, so re-putting an identical point writes nothing.
        // A first put (old is null) always marks dirty.
        ReturnPoint old = returns.put(returnPoint.player(), returnPoint);
        if (!returnPoint.equals(old)) {
            setDirty();
        }
    }

    /** Removes and returns — spent on use. */
    ReturnPoint takeReturn(UUID player) {
        // Returns null when the player has no return point.
        ReturnPoint point = returns.remove(player);
        if (point != null) {
            setDirty();
        }
        return point;
    }
}
