// Stand-in for Minecraft's VillagerProfession: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

public class VillagerProfession {
}
