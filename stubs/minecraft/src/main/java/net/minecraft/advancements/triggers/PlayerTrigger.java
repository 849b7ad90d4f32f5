// Stand-in for Minecraft's PlayerTrigger: only what this mod calls.
package net.minecraft.advancements.triggers;

public class PlayerTrigger {
}
