// Stand-in for Minecraft's LevelResource: only what this mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
