// Stand-in for Sodium's GLDrawContext: only what this mod calls.
package net.caffeinemc.mods.sodium.client.gpu.device.context;

public class GLDrawContext {
}
