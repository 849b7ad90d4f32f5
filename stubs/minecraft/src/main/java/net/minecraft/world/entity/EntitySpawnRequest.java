// Stand-in for Minecraft's EntitySpawnRequest: only what this mod calls.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean load) {
}
