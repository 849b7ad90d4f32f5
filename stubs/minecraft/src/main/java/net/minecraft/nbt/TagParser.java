// Stand-in for Minecraft's TagParser: only what this mod calls.
package net.minecraft.nbt;

/** Reads SNBT text, as {@link Tag#toString()} writes it. */
public final class TagParser {
    private final String s;
    private int pos;

    private TagParser(String s) {
        this.s = s;
    }

    /**
     * Bad text throws an unchecked IllegalArgumentException here, or a
     * StringIndexOutOfBoundsException when the text ends too early. Minecraft's parseCompoundFully
     * declares and throws CommandSyntaxException.
     */
    public static CompoundTag parseCompoundFully(String text) {
        TagParser p = new TagParser(text);
        Tag tag = p.readValue();
        p.skipWhitespace();
        if (p.pos != text.length()) throw p.error("Trailing data");
        if (!(tag instanceof CompoundTag c)) throw p.error("Expected a compound");
        return c;
    }

    /** Reads one compound at the reader's cursor (a command's argument), leaving the cursor just after it. */
    public static CompoundTag parseCompoundAsArgument(com.mojang.brigadier.StringReader reader)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return (CompoundTag) parseAsArgument(reader, true);
    }

    /** Reads one value of any kind at the reader's cursor (an item component's value), leaving the cursor after it. */
    public static Tag parseAsArgument(com.mojang.brigadier.StringReader reader)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return parseAsArgument(reader, false);
    }

    private static Tag parseAsArgument(com.mojang.brigadier.StringReader reader, boolean compound)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        int start = reader.getCursor();
        TagParser p = new TagParser(reader.getRemaining());
        try {
            Tag tag = p.readValue();
            if (compound && !(tag instanceof CompoundTag)) throw p.error("Expected a compound");
            reader.setCursor(start + p.pos);
            return tag;
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            // Points at where the text went wrong.
            reader.setCursor(start + Math.min(p.pos, p.s.length()));
            String why = e instanceof IllegalArgumentException ? e.getMessage().replaceFirst(" at position .*", "")
                    : "Unexpected end of input";
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(() -> why).createWithContext(reader);
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + s);
    }

    private void skipWhitespace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private void expect(char c) {
        skipWhitespace();
        if (pos >= s.length() || s.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private boolean peek(char c) {
        skipWhitespace();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private Tag readValue() {
        skipWhitespace();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') return readCompound();
        // Any '[' is read as a plain list. Typed arrays such as [I;1,2], which Minecraft's parser
        // accepts, fail here at the ';'.
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        // When no value character is present, as in {a:}, the empty text falls through readPlain
        // to an empty string tag and the cursor does not move. Minecraft's parser reports an
        // expected value instead.
        return readPlain(readUnquoted());
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) {
            pos++;
            return tag;
        }
        do {
            skipWhitespace();
            String key = s.charAt(pos) == '"' || s.charAt(pos) == '\'' ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
        } while (consumeComma());
        expect('}');
        return tag;
    }

    private ListTag readList() {
        expect('[');
        ListTag list = new ListTag();
        if (peek(']')) {
            pos++;
            return list;
        }
        do {
            list.add(readValue());
        } while (consumeComma());
        expect(']');
        return list;
    }

    private boolean consumeComma() {
        if (peek(',')) {
            pos++;
            return true;
        }
        return false;
    }

    private String readQuoted() {
        char quote = s.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            // The character after a backslash is always kept literally, so \n reads as n.
            // Minecraft's parser never reads \n as a plain n.
            if (c == '\\' && pos < s.length()) b.append(s.charAt(pos++));
            else if (c == quote) return b.toString();
            else b.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        skipWhitespace();
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return s.substring(start, pos);
    }

    private static Tag readPlain(String v) {
        if (v.equals("true")) return ByteTag.valueOf((byte) 1);
        if (v.equals("false")) return ByteTag.valueOf((byte) 0);
        try {
            char last = Character.toLowerCase(v.isEmpty() ? ' ' : v.charAt(v.length() - 1));
            String body = v.substring(0, Math.max(0, v.length() - 1));
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
                    if (v.contains(".") || v.contains("e") || v.contains("E")) return DoubleTag.valueOf(Double.parseDouble(v));
                    return IntTag.valueOf(Integer.parseInt(v));
            }
        } catch (NumberFormatException e) {
            return StringTag.valueOf(v);
        }
    }
}
