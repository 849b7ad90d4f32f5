// Stand-in for Minecraft's FontDescription: only what this mod calls.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font text is drawn in. */
public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}
