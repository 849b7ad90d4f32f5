// Stand-in for Mojang's ShaderType: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

/** The stage a shader runs in. */
public enum ShaderType {
    VERTEX
}
