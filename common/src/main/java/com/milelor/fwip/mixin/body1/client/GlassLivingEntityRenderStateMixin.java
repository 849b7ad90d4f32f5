/*
 * Gives every living entity render state a float glass alpha and an int glass weak point behind
 * the GlassRenderState interface, so code holding a render state can cast it and read or write
 * both through plain getters and setters.
 */
package com.milelor.fwip.mixin.body1.client;

import com.milelor.fwip.client.body1.GlassRenderState;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds the two Body-1 glass render slots onto every living entity render state.
 */
@Mixin(LivingEntityRenderState.class)
public abstract class GlassLivingEntityRenderStateMixin implements GlassRenderState {

    /**
     * Starts at 0 and keeps its last written value; nothing in this class resets either field.
     */
    @Unique private float fwip$glassAlpha;
    @Unique private int   fwip$glassWeakPoint;

    @Override
    public float fwip$glassAlpha() {
        return fwip$glassAlpha;
    }

    @Override
    public void fwip$setGlassAlpha(float value) {
        fwip$glassAlpha = value;
    }

    @Override
    public int fwip$glassWeakPoint() {
        return fwip$glassWeakPoint;
    }

    @Override
    public void fwip$setGlassWeakPoint(int value) {
        fwip$glassWeakPoint = value;
    }
}
