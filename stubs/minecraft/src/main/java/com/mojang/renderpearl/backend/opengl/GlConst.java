// Stand-in for Mojang's GlConst: only what this mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** The OpenGL enums for the device's formats. */
public class GlConst {
    public static int toGlInternalId(GpuFormat format) {
        return switch (format) {
            case RGBA8_UNORM -> GL11.GL_RGBA8;
            case D32_FLOAT -> GL30.GL_DEPTH_COMPONENT32F;
        };
    }

    public static int toGlExternalId(GpuFormat format) {
        return switch (format) {
            case RGBA8_UNORM -> GL11.GL_RGBA;
            case D32_FLOAT -> GL11.GL_DEPTH_COMPONENT;
        };
    }

    public static int toGlType(GpuFormat format) {
        return switch (format) {
            case RGBA8_UNORM -> GL11.GL_UNSIGNED_BYTE;
            case D32_FLOAT -> GL11.GL_FLOAT;
        };
    }
}
