// Stand-in for Minecraft's HangingEntity: only what this mod calls.
package net.minecraft.world.entity.decoration;

public class HangingEntity {
}
