// Stand-in for Minecraft's Node: only what this mod calls.
package net.minecraft.world.level.pathfinder;

public class Node {
}
