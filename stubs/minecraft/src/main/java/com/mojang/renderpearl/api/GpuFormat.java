// Stand-in for Mojang's GpuFormat: only what this mod calls.
package com.mojang.renderpearl.api;

public class GpuFormat {
}
