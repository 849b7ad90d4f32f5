// Stand-in for Minecraft's SpriteSet: only what this mod calls.
package net.minecraft.client.particle;

public class SpriteSet {
}
