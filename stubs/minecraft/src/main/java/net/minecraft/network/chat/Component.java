// Stand-in for Minecraft's Component: only what this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: its own contents, a style, and sibling components appended after it. */
public interface Component extends Message {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: this content resolved, then each sibling's text. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) b.append(sibling.getString());
        return b.toString();
    }

    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) c.append(sibling.copy());
        return c;
    }

    default MutableComponent plainCopy() {
        return new MutableComponent(getContents());
    }

    /** Each character of the text, with the style it is drawn in. */
    default FormattedCharSequence getVisualOrderText() {
        MutableComponent self = this instanceof MutableComponent m ? m : copy();
        return sink -> self.visitStyledFrom(sink, Style.EMPTY, new int[]{0});
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return new MutableComponent(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent keybind(String name) {
        return new MutableComponent(new KeybindContents(name));
    }
}
