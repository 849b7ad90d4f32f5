// Stand-in for Minecraft's IronGolem: only what this mod calls.
package net.minecraft.world.entity.animal.golem;

public class IronGolem {
}
