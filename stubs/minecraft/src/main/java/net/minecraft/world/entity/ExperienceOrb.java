// Stand-in for Minecraft's ExperienceOrb: only what this mod calls.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
