// Stand-in for Minecraft's AreaEffectCloud: only what this mod calls.
package net.minecraft.world.entity;

public class AreaEffectCloud {
}
