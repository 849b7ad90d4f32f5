// Stand-in for Minecraft's FormattedCharSequence: only what this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled characters in drawing order. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0, index = 0; i < text.length(); index++) {
                int cp = text.codePointAt(i);
                if (!sink.accept(index, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
