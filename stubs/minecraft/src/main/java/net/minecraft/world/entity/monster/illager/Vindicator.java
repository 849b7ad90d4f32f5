// Stand-in for Minecraft's Vindicator: only what this mod calls.
package net.minecraft.world.entity.monster.illager;

public class Vindicator {
}
