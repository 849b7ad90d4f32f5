// Stand-in for Minecraft's NoopRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class NoopRenderer {
}
