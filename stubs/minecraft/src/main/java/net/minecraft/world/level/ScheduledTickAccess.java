// Stand-in for Minecraft's ScheduledTickAccess: only what this mod calls.
package net.minecraft.world.level;

public class ScheduledTickAccess {
}
