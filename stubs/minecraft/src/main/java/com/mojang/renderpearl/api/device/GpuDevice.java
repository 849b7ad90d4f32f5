// Stand-in for Mojang's GpuDevice: only what this mod calls.
package com.mojang.renderpearl.api.device;

public class GpuDevice {
}
