// Stand-in for Minecraft's EntitySectionStorage: only what this mod calls.
package net.minecraft.world.level.entity;

public class EntitySectionStorage {
}
