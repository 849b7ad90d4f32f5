/*
 * Adds three float fields to every EntityRenderState and implements Movement1RenderData's getters
 * and setters over them, so client code can store and read movement values on a render state
 * through a cast. Each setter simply overwrites its field, and each getter returns the last value
 * written.
 */
package com.milelor.fwip.mixin.movement1.client;

import com.milelor.fwip.client.movement1.Movement1RenderData;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Per-render-state fields for the movement render behaviors. {@code fwip$bubbleAge} starts at -1.
 */
@Mixin(EntityRenderState.class)
public abstract class Movement1RenderStateMixin implements Movement1RenderData {

    @Unique
    private float fwip$heavy;

    @Unique
    private float fwip$pinBow;

    /**
     * Unlike the other two fields, which start at 0, this one reads negative on a fresh state
     * until fwip$setBubbleAge is called.
     */
    @Unique
    private float fwip$bubbleAge = -1.0F;

    @Override
    public float fwip$heavy() {
        return this.fwip$heavy;
    }

    @Override
    public void fwip$setHeavy(float heavy) {
        this.fwip$heavy = heavy;
    }

    @Override
    public float fwip$pinBow() {
        return this.fwip$pinBow;
    }

    @Override
    public void fwip$setPinBow(float pinBow) {
        this.fwip$pinBow = pinBow;
    }

    @Override
    public float fwip$bubbleAge() {
        return this.fwip$bubbleAge;
    }

    @Override
    public void fwip$setBubbleAge(float bubbleAge) {
        this.fwip$bubbleAge = bubbleAge;
    }
}
