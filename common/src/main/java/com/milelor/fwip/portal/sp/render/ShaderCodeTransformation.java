package com.milelor.fwip.portal.sp.render;

/**
 * Changes to vanilla shader sources. Plain: the portal renderer that would clip with a plane is not rebuilt, so
 * no clip plane is added and every source is returned as it is (the same instance, which callers read as
 * "unchanged").
 */
public final class ShaderCodeTransformation {
    private ShaderCodeTransformation() {
    }

    public static String transformVertex(String source) {
        return source;
    }
}
