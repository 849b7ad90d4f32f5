/*
 * Gives every entity render state one nullable EntityVisual slot behind FwipRenderStateHolder, so
 * code holding a render state can cast it and attach or read a visual.
 */
package com.milelor.fwip.mixin.client;

import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * A single {@link EntityVisual} slot on every entity render state.
 */
@Mixin(EntityRenderState.class)
public abstract class EntityRenderStateMixin implements FwipRenderStateHolder {

    /**
     * Null until a visual is set, and setting null clears it again, so readers must handle a null
     * return.
     */
    @Unique
    private @Nullable EntityVisual fwip$visual;

    @Override
    public @Nullable EntityVisual fwip$visual() {
        return fwip$visual;
    }

    @Override
    public void fwip$setVisual(@Nullable EntityVisual visual) {
        fwip$visual = visual;
    }
}
