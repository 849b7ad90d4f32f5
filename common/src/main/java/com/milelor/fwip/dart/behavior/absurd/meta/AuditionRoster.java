package com.milelor.fwip.dart.behavior.absurd.meta;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The Boss Audition casts: per shooter, the bosses they brought in, each under
 * a cast id. A boss is current only while its cast is on record.
 */
public final class AuditionRoster extends SavedData {
    public AuditionRoster() {
    }

    private AuditionRoster(Saved saved) {
        // A stored counter of zero or below is raised to 1, so handed-out ids are always at least
        // 1.
        this.next = Math.max(1L, saved.next());
        // Copied into ArrayLists because cast and release edit these lists in place.
        saved.casts().forEach((shooter, boss) -> this.casts.put(shooter, new ArrayList<>(boss)));
    }

    /** One cast boss, as the shooter knows it. */
    public record Cast(UUID boss, long castId) {
        static final Codec<Cast> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("boss").forGetter(Cast::boss),
                Codec.LONG.fieldOf("cast").forGetter(Cast::castId)
        ).apply(i, Cast::new));
    }

    // The id counter is saved too, so a cast id is not reused across sessions.
    private record Saved(long next, Map<UUID, List<Cast>> casts) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("next", 1L).forGetter(Saved::next),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, Cast.CODEC.listOf())
                        .optionalFieldOf("casts", Map.of()).forGetter(Saved::casts)
        ).apply(i, Saved::new));
    }

    private static final Codec<AuditionRoster> CODEC = Saved.CODEC.xmap(
            AuditionRoster::new, r -> new Saved(r.next, r.casts));

    public static final SavedDataType<AuditionRoster> TYPE = new SavedDataType<>(
            Fwip.id("audition_roster"), AuditionRoster::new, CODEC, null);

    private long next = 1L;
    private final Map<UUID, List<Cast>> casts = new HashMap<>();

    public static AuditionRoster get(MinecraftServer server) {
        // Kept in the overworld's storage, so there is one roster for the whole server whatever
        // dimension the shooter is in.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Records a fresh cast of a boss and returns its id. An earlier cast of the
     * same boss is replaced; casts beyond the cap are added to {@code stepDown},
     * oldest first.
     */
    public long cast(UUID shooter, UUID boss, int max, List<UUID> stepDown) {
        List<Cast> list = this.casts.computeIfAbsent(shooter, k -> new ArrayList<>());
        // Removing before adding keeps a boss at most once per shooter; a recast moves it to
        // newest under a new id, so its old id stops being current.
        list.removeIf(c -> c.boss().equals(boss));
        long id = next++;
        list.add(new Cast(boss, id));
        // The new cast is last, so it is never stepped down; a cap of zero or below still keeps
        // one. E.g. max 2 with three casts moves the oldest boss into stepDown.
        while (list.size() > Math.max(1, max)) {
            stepDown.add(list.remove(0).boss());
        }
        setDirty();
        return id;
    }

    /** The cast is still on record for this shooter, under this id. */
    public boolean isCurrent(UUID shooter, UUID boss, long castId) {
        List<Cast> list = this.casts.get(shooter);
        if (list == null) return false;
        for (Cast c : list) {
            if (c.boss().equals(boss) && c.castId() == castId) return true;
        }
        return false;
    }

    /** Drops every cast of the boss. */
    public void release(UUID boss) {
        boolean changed = false;
        var it = this.casts.values().iterator();
        while (it.hasNext()) {
            List<Cast> list = it.next();
            // Uses |= rather than a short-circuit so every shooter's list is scanned.
            changed |= list.removeIf(c -> c.boss().equals(boss));
            // Empty lists are dropped so shooters with no casts leave no key in the saved data.
            if (list.isEmpty()) it.remove();
        }
        if (changed) setDirty();
    }

    /** The casts a shooter holds right now, oldest first. */
    public List<Cast> of(UUID shooter) {
        // A copy, so callers cannot change the roster.
        return List.copyOf(this.casts.getOrDefault(shooter, List.of()));
    }
}
