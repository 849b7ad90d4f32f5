// Stand-in for Minecraft's EntityTypeTest: only what this mod calls.
package net.minecraft.world.level.entity;

public class EntityTypeTest<T, U> {
}
