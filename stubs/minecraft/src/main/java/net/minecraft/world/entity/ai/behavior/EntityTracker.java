// Stand-in for Minecraft's EntityTracker: only what this mod calls.
package net.minecraft.world.entity.ai.behavior;

public class EntityTracker {
}
