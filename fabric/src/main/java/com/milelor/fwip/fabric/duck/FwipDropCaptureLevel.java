package com.milelor.fwip.fabric.duck;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Exposes a per-level <em>drops-capture scope</em> to the {@link net.minecraft.world.level.Level Level}
 * mixin, which collects every {@link ItemEntity} the level spawns into the current scope instead of
 * adding it to the world. Wrapping a drop routine in {@code beginDropCapture()} / {@code endDropCapture()}
 * yields its drop list, which the {@link DeathDrops} helper feeds to the shared
 * {@link com.milelor.fwip.core.FwipCommon#onLivingDrops} cascade.
 */
public interface FwipDropCaptureLevel {
    /** Opens a drops-capture scope; every {@code ItemEntity} spawned into it is siphoned, not added. */
    void fwip$beginDropCapture();

    /** Closes the drops-capture scope and returns the {@code ItemEntity}s spawned within it. */
    List<ItemEntity> fwip$endDropCapture();

    /** Bypasses drop capture and spawns the entity into {@code addFreshEntity}'s body — the capture-scope release. */
    void fwip$addFreshEntityUncaptured(Entity entity);
}
