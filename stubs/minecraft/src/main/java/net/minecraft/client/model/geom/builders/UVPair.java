// Stand-in for Minecraft's UVPair: only what this mod calls.
package net.minecraft.client.model.geom.builders;

public class UVPair {
}
