// Stand-in for Minecraft's EnderDragonPart: only what this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragonPart {
}
