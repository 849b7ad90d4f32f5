// Stand-in for Minecraft's TeleportTransition: only what this mod calls.
package net.minecraft.world.level.portal;

public class TeleportTransition {
}
