// Stand-in for Minecraft's AtlasIds: only what this mod calls.
package net.minecraft.data;

public class AtlasIds {
}
