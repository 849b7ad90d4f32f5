package com.milelor.fwip.portal.ip.ducks;

import net.minecraft.client.renderer.LevelRenderer;

/**
 * What the portal engine changes on the client (implemented by a mixin on Minecraft).
 */
public interface IEMinecraftClient {
    /** Swaps the client's level renderer. */
    void ip_setWorldRenderer(LevelRenderer renderer);
}
