// Stand-in for Minecraft's BlockAttachedEntity: only what this mod calls.
package net.minecraft.world.entity.decoration;

public class BlockAttachedEntity {
}
