// Stand-in for Sodium's RenderSectionManager: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSectionManager {
}
