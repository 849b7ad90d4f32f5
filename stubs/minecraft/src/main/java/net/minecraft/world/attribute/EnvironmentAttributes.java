// Stand-in for Minecraft's EnvironmentAttributes: only what this mod calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
}
