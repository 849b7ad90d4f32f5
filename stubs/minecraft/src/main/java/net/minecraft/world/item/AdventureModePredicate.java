// Stand-in for Minecraft's AdventureModePredicate: only what this mod calls.
package net.minecraft.world.item;

public class AdventureModePredicate {
}
