// Stand-in for Minecraft's EntitySectionStorage: only what this mod calls.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.AABB;

/** Things kept in 16-block sections, by packed section position (sorted, so x runs low to high). */
public class EntitySectionStorage<T> {
    private final LongSortedSet sectionIds = new LongAVLTreeSet();
    private final Long2ObjectMap<List<T>> sections = new Long2ObjectOpenHashMap<>();

    public void add(long sectionKey, T value) {
        sections.computeIfAbsent(sectionKey, k -> new ArrayList<>()).add(value);
        sectionIds.add(sectionKey);
    }

    public void remove(long sectionKey, T value) {
        List<T> list = sections.get(sectionKey);
        if (list != null && list.remove(value) && list.isEmpty()) {
            sections.remove(sectionKey);
            sectionIds.remove(sectionKey);
        }
    }

    /** Hands the contents of every non-empty section the box reaches (one section of slack around it). */
    public void forEachAccessibleNonEmptySection(AABB box, Consumer<List<T>> action) {
        int x0 = SectionPos.blockToSectionCoord(box.minX - 2.0D);
        int y0 = SectionPos.blockToSectionCoord(box.minY - 4.0D);
        int z0 = SectionPos.blockToSectionCoord(box.minZ - 2.0D);
        int x1 = SectionPos.blockToSectionCoord(box.maxX + 2.0D);
        int y1 = SectionPos.blockToSectionCoord(box.maxY);
        int z1 = SectionPos.blockToSectionCoord(box.maxZ + 2.0D);
        for (long key : sectionIds) {
            int x = SectionPos.x(key);
            int y = SectionPos.y(key);
            int z = SectionPos.z(key);
            if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1) {
                action.accept(sections.get(key));
            }
        }
    }
}
