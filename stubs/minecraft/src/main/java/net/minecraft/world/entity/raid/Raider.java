// Stand-in for Minecraft's Raider: only what this mod calls.
package net.minecraft.world.entity.raid;

public class Raider {
}
