// Stand-in for Minecraft's CriterionTrigger: only what this mod calls.
package net.minecraft.advancements.triggers;

/** Something that happens to a player and can complete advancement criteria. */
public interface CriterionTrigger<T> {
}
