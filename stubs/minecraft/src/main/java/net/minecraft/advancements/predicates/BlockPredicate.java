// Stand-in for Minecraft's BlockPredicate: only what this mod calls.
package net.minecraft.advancements.predicates;

public class BlockPredicate {
    public static class Builder {
    }
}
