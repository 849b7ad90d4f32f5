// Stand-in for Minecraft's SpawnGroupData: only what this mod calls.
package net.minecraft.world.entity;

/** What a spawn shares with the mobs spawned along with it. */
public interface SpawnGroupData {
}
