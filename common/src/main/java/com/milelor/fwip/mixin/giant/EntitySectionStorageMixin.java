package com.milelor.fwip.mixin.giant;

import it.unimi.dsi.fastutil.longs.LongSortedSet;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Narrows very wide section scans to the x range covered by existing
 * sections, plus one section of slack on each side.
 */
@Mixin(EntitySectionStorage.class)
abstract class EntitySectionStorageMixin {
    @Shadow @Final private LongSortedSet sectionIds;

    /**
     * 16384 blocks is 1024 sections of 16. Narrower boxes are never changed.
     */
    @Unique private static final double fwip$WIDE = 16384.0;

    @ModifyVariable(
        method = "forEachAccessibleNonEmptySection",
        at = @At("HEAD"),
        argsOnly = true,
        require = 1
    )
    private AABB fwip$existingSectionsOnly(final AABB bb) {
        // The negated comparison also passes a NaN width through unchanged. An empty storage has
        // no first or last key, so it must return first.
        if (!(bb.maxX - bb.minX > fwip$WIDE) || this.sectionIds.isEmpty()) {
            return bb;
        }
        // This relies on the sorted set's first and last keys holding the lowest and highest
        // section x. Example: sections at x -2 to 5 give lo = -2*16-16 = -48 and hi = 6*16+16 =
        // 112.
        final double lo = SectionPos.x(this.sectionIds.firstLong()) * 16.0 - 16.0;
        final double hi = (SectionPos.x(this.sectionIds.lastLong()) + 1.0) * 16.0 + 16.0;

        // When the box misses every section, collapse it to a zero-width strip
        // left of all sections so the scan finds nothing.
        double minX = Math.max(bb.minX, lo);
        double maxX = Math.min(bb.maxX, hi);
        // The negated test also catches NaN bounds. lo - 64 lies left of every section, so the
        // scan visits none.
        if (!(minX <= maxX)) {
            minX = maxX = lo - 64.0;
        }
        return new AABB(minX, bb.minY, bb.minZ, maxX, bb.maxY, bb.maxZ);
    }
}
