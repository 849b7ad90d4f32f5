// Stand-in for Sodium's CullTask: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.async;

public class CullTask {
}
