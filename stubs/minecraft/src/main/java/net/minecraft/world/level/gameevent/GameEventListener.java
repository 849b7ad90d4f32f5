// Stand-in for Minecraft's GameEventListener: only what this mod calls.
package net.minecraft.world.level.gameevent;

public class GameEventListener {
}
