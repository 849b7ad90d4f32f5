// Stand-in for Minecraft's EntityTypes: only what this mod calls.
package net.minecraft.world.entity;

public class EntityTypes {
}
