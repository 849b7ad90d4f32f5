package com.milelor.fwip.portal.ip;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Small client helpers of the engine.
 */
public final class CHelper {
    private CHelper() {
    }

    /** Where the main camera is. */
    public static Vec3 getCurrentCameraPos() {
        return Minecraft.getInstance().gameRenderer.mainCamera().position();
    }
}
