// Stand-in for Minecraft's TeamColor: only what this mod calls.
package net.minecraft.world.scores;

public class TeamColor {
}
