// Stand-in for Mojang's RenderPass: only what this mod calls.
package com.mojang.renderpearl.api.commands;

public class RenderPass {
}
