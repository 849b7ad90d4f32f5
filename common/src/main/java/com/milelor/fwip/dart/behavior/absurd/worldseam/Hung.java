package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * An entity hung on a wall (item frame, painting...), saved while it is taken down
 * so it can be hung back later.
 */
public record Hung(Identifier type, CompoundTag data) {

    public static final Codec<Hung> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("type").forGetter(Hung::type),
            CompoundTag.CODEC.fieldOf("data").forGetter(Hung::data)
    ).apply(i, Hung::new));

    /** Saves and removes every hanging entity near {@code cut} that no longer survives. */
    static List<Hung> takeDown(ServerLevel level, Collection<BlockPos> cut) {
        var taken = new ArrayList<Hung>();
        // An empty cut returns here, because with no positions there is no box to search.
        if (cut.isEmpty()) return taken;

        AABB box = null;
        for (BlockPos t : cut) box = box == null ? new AABB(t) : box.minmax(new AABB(t));

        // Grown by 1.5 so hangers fixed to faces just outside the cut are found too. Dead entities
        // are ignored.
        for (var e : level.getEntitiesOfClass(HangingEntity.class, box.inflate(1.5), Entity::isAlive)) {
            // Hangers that still have support stay where they are.
            if (e.survives()) continue;

            var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            // Saved without its id, because the type is kept separately in the record.
            e.saveWithoutId(out);
            taken.add(new Hung(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), out.buildResult()));
            // Removed only after its data has been captured.
            e.discard();
        }
        return taken;
    }

    /** Hangs them back and clears the list. */
    static void hangBack(ServerLevel level, List<Hung> hung) {
        for (Hung h : hung) {
            var type = BuiltInRegistries.ENTITY_TYPE.getValue(h.type());
            var e = EntityType.create(type,
                    TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), h.data()),
                    level, EntitySpawnReason.LOAD).orElse(null);
            // Entries that cannot be recreated are skipped, and are still lost when the list is
            // cleared.
            if (e == null) continue;

            // A hanger with nothing left to hold on to drops as an item instead.
            if (e instanceof HangingEntity hanging && !hanging.survives()) {
                hanging.dropItem(level, null);
                continue;
            }
            level.addFreshEntity(e);
        }
        // Cleared even for dropped or skipped entries, so the caller's list must be mutable.
        hung.clear();
    }
}
