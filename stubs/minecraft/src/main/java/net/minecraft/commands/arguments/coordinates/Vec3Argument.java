// Stand-in for Minecraft's Vec3Argument: only what this mod calls.
package net.minecraft.commands.arguments.coordinates;

public class Vec3Argument {
}
