/*
 * Lets outside code point a level extractor at a different renderer or level and read the render
 * state it holds. It can also run the extractor's entity and block-outline steps directly against
 * a camera and render state it supplies.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor/invoker interface over {@link LevelExtractor}, exposing its renderer, level and
 * section-tracking fields and the entity / block-outline extract helpers as public
 * {@code fwip$*} methods.
 */
@Mixin(LevelExtractor.class)
public interface LevelExtractorAccessor {
    /**
     * Only this renderer setter carries Mutable, so Mixin strips that field's final modifier; the
     * level and section tracker setters below do not carry it.
     */
    @Accessor("levelRenderer")
    @Mutable
    void fwip$setLevelRenderer(LevelRenderer levelRenderer);

    @Accessor("levelRenderer")
    LevelRenderer fwip$getLevelRenderer();

    @Accessor("level")
    ClientLevel fwip$getLevel();

    @Accessor("level")
    void fwip$setLevel(ClientLevel level);

    @Accessor("sectionUpdateTracker")
    SectionUpdateTracker fwip$getSectionUpdateTracker();

    @Accessor("sectionUpdateTracker")
    void fwip$setSectionUpdateTracker(SectionUpdateTracker sectionUpdateTracker);

    @Accessor("lastViewDistance")
    void fwip$setLastViewDistance(int lastViewDistance);

    // Output / state

    @Accessor("levelRenderState")
    LevelRenderState fwip$getLevelRenderState();

    /**
     * The invalidation flag can only be set, and the reset-render-data flag below can only be
     * read, through this interface.
     */
    @Accessor("shouldInvalidateCompiledGeometry")
    void fwip$setShouldInvalidateCompiledGeometry(boolean b);

    @Accessor("shouldResetLevelRenderData")
    boolean fwip$getShouldResetLevelRenderData();

    // Extract helpers
    @Invoker("extractVisibleEntities")
    void fwip$invokeExtractVisibleEntities(
            Camera camera, Frustum cullFrustum, DeltaTracker deltaTracker, LevelRenderState levelRenderState
    );

    /**
     * The caller passes the render state in, so it need not be the one the getter above returns.
     */
    @Invoker("extractBlockOutline")
    void fwip$invokeExtractBlockOutline(Camera camera, LevelRenderState levelRenderState);
}
