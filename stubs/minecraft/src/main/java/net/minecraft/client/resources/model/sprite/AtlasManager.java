// Stand-in for Minecraft's AtlasManager: only what this mod calls.
package net.minecraft.client.resources.model.sprite;

public class AtlasManager {
}
