// Stand-in for Minecraft's InsideBlockEffectApplier: only what this mod calls.
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {
    /** What an entity's inside-block check hands to each block it is inside of. */
    class StepBasedCollector implements InsideBlockEffectApplier {
    }
}
