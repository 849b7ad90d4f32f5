// Stand-in for Minecraft's GameRule: only what this mod calls.
package net.minecraft.world.level.gamerules;

/** A named game rule with a default value. */
public record GameRule<T>(String id, T defaultValue) {
}
