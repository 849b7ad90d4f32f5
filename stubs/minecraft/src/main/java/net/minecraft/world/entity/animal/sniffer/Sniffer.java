// Stand-in for Minecraft's Sniffer: only what this mod calls.
package net.minecraft.world.entity.animal.sniffer;

public class Sniffer {
}
