// Stand-in for Minecraft's WeightedList: only what this mod calls.
package net.minecraft.util.random;

public class WeightedList {
}
