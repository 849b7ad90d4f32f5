// Stand-in for Sodium's MultiDrawBatch: only what this mod calls.
package net.caffeinemc.mods.sodium.client.gpu.device.batch;

public class MultiDrawBatch {
}
