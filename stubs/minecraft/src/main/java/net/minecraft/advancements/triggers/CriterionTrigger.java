// Stand-in for Minecraft's CriterionTrigger: only what this mod calls.
package net.minecraft.advancements.triggers;

public class CriterionTrigger<T> {
}
