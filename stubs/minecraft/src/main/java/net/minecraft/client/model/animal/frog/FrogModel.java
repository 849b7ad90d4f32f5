// Stand-in for Minecraft's FrogModel: only what this mod calls.
package net.minecraft.client.model.animal.frog;

public class FrogModel {
}
