// Stand-in for Minecraft's AdvancementHolder: only what this mod calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** A loaded advancement and its id. */
public record AdvancementHolder(Identifier id, Advancement value) {
}
