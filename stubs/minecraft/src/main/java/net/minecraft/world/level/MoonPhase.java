// Stand-in for Minecraft's MoonPhase: only what this mod calls.
package net.minecraft.world.level;

public class MoonPhase {
}
