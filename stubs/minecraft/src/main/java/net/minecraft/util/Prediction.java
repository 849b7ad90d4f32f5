// Stand-in for Minecraft's Prediction: only what this mod calls.
package net.minecraft.util;

public class Prediction {
}
