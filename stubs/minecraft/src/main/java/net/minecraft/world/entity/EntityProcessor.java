// Stand-in for Minecraft's EntityProcessor: only what this mod calls.
package net.minecraft.world.entity;

public class EntityProcessor {
}
