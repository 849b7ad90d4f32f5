/*
 * Merges the duck interface into Minecraft itself, so casting the client instance to
 * IEMinecraftClient gives write access to its level renderer field.
 */
package com.milelor.fwip.mixin.portal.ip.client;

import com.milelor.fwip.portal.ip.ducks.IEMinecraftClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets the engine swap the client's level renderer ({@link IEMinecraftClient}).
 */
@Mixin(Minecraft.class)
public abstract class MixinMinecraft implements IEMinecraftClient {
    @Shadow
    public LevelRenderer levelRenderer;

    @Override
    public void ip_setWorldRenderer(LevelRenderer renderer) {
        // Only the reference is swapped here; the previous renderer is not closed or released by
        // this method.
        levelRenderer = renderer;
    }
}
