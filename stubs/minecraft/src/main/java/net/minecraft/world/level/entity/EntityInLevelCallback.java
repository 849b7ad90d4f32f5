// Stand-in for Minecraft's EntityInLevelCallback: only what this mod calls.
package net.minecraft.world.level.entity;

public class EntityInLevelCallback {
}
