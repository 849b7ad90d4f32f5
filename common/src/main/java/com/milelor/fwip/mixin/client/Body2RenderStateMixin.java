/*
 * Gives every entity render state five Body-2 values (a brittle count, a brittle spread, new-skin
 * and husk flags, and a hiccup age) behind the Body2RenderData interface. Code holding a render
 * state casts it and reads or writes each value through a matching getter and setter. No setter
 * checks or clamps its value.
 */
package com.milelor.fwip.mixin.client;

import com.milelor.fwip.client.body2.Body2RenderData;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds the Body-2 render slots onto every entity render state.
 */
@Mixin(EntityRenderState.class)
public abstract class Body2RenderStateMixin implements Body2RenderData {

    /**
     * Java default of 0 until a setter writes it; any int is accepted.
     */
    @Unique private int fwip$brittle;

    /**
     * 0 until set; any float, including negative or NaN, is stored as given.
     */
    @Unique private float fwip$brittleSpread;

    /**
     * Both flags read false until set to true.
     */
    @Unique private boolean fwip$newSkin;

    @Unique private boolean fwip$husk;

    // -1 until an age is set.
    @Unique private float fwip$hiccupAge = -1f;

    @Override
    public int fwip$brittle() {
        return fwip$brittle;
    }

    @Override
    public void fwip$setBrittle(int brittle) {
        fwip$brittle = brittle;
    }

    @Override
    public float fwip$brittleSpread() {
        return fwip$brittleSpread;
    }

    @Override
    public void fwip$setBrittleSpread(float spread) {
        fwip$brittleSpread = spread;
    }

    @Override
    public boolean fwip$newSkin() {
        return fwip$newSkin;
    }

    @Override
    public void fwip$setNewSkin(boolean newSkin) {
        fwip$newSkin = newSkin;
    }

    @Override
    public boolean fwip$husk() {
        return fwip$husk;
    }

    @Override
    public void fwip$setHusk(boolean husk) {
        fwip$husk = husk;
    }

    @Override
    public float fwip$hiccupAge() {
        return fwip$hiccupAge;
    }

    /**
     * Writing -1 restores the unset marker; no other value is treated specially here.
     */
    @Override
    public void fwip$setHiccupAge(float age) {
        fwip$hiccupAge = age;
    }
}
