// Stand-in for Minecraft's EntityTypeTags: only what this mod calls.
package net.minecraft.tags;

public class EntityTypeTags {
}
