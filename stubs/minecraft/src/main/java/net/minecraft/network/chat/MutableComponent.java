// Stand-in for Minecraft's MutableComponent: only what this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSink;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style other) {
        return setStyle(other.applyTo(style));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return setStyle(s);
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    boolean visitStyledFrom(FormattedCharSink sink, Style parent, int[] index) {
        Style s = style.applyTo(parent);
        String own = contents.resolve();
        for (int i = 0; i < own.length(); ) {
            int cp = own.codePointAt(i);
            if (!sink.accept(index[0]++, s, cp)) return false;
            i += Character.charCount(cp);
        }
        for (Component sibling : siblings) {
            if (sibling instanceof MutableComponent m) {
                if (!m.visitStyledFrom(sink, s, index)) return false;
            } else if (!net.minecraft.util.FormattedCharSequence.forward(sibling.getString(), s).accept(sink)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    /**
     * This stub prints the flattened plain text of the whole component, siblings included, as a
     * literal. Minecraft's MutableComponent prints the text from its own contents, and adds its
     * style and siblings only when they are present.
     */
    @Override
    public String toString() {
        return "literal{" + getString() + "}";
    }
}
