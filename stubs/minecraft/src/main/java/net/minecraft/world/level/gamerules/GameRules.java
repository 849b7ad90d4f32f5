// Stand-in for Minecraft's GameRules: only what this mod calls.
package net.minecraft.world.level.gamerules;

public class GameRules {
}
