/*
 * Lets code read and replace the client's level renderer and particle engine; both setters are
 * made writable by Mutable, which strips the fields' final modifier.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the final {@code levelRenderer} and {@code particleEngine} fields on
 * {@link Minecraft}.
 */
@Mixin(Minecraft.class)
public interface MinecraftAccessorMixin {
    /**
     * The queued light-update guard uses this pair to install the renderer captured at queue time
     * and to restore the saved one afterwards.
     */
    @Accessor("levelRenderer")
    @Mutable
    void fwip$setLevelRenderer(LevelRenderer levelRenderer);

    @Accessor("levelRenderer")
    LevelRenderer fwip$getLevelRenderer();

    @Accessor("particleEngine")
    @Mutable
    void fwip$setParticleEngine(ParticleEngine particleEngine);

    @Accessor("particleEngine")
    ParticleEngine fwip$getParticleEngine();
}
