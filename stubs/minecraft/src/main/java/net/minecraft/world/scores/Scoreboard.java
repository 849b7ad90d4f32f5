// Stand-in for Minecraft's Scoreboard: only what this mod calls.
package net.minecraft.world.scores;

public class Scoreboard {
}
