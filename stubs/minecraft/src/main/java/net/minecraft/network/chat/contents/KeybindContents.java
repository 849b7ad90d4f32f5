// Stand-in for Minecraft's KeybindContents: only what this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;

/** The name of a key binding, shown as its translated name. */
public record KeybindContents(String name) implements ComponentContents {
    @Override
    public String resolve() {
        return Language.getInstance().getOrDefault(name, name);
    }
}
