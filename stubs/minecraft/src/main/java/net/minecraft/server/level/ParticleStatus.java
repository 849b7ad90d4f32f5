// Stand-in for Minecraft's ParticleStatus: only what this mod calls.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
