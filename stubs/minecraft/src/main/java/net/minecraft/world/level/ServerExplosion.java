// Stand-in for Minecraft's ServerExplosion: only what this mod calls.
package net.minecraft.world.level;

public class ServerExplosion {
}
