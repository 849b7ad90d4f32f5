// Stand-in for Minecraft's EntitySpawnRequest: only what this mod calls.
package net.minecraft.world.entity;

public class EntitySpawnRequest {
}
