// Stand-in for Sodium's UniformBufferManager: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class UniformBufferManager {
}
