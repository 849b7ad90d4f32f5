// Stand-in for Mojang's ShaderType: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

public class ShaderType {
}
