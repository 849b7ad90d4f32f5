/*
 * Parses the subset of TOML the config files use into one flat, ordered map, and writes strings
 * back as escaped basic strings. parse hands the text to a single-use Parser whose cursor walks it
 * once, line by line: a header changes the prefix under which later keys are stored, and an entry
 * reads a dotted key, then a value chosen by its first character. An inline table re-enters entry
 * with its own full key as the prefix, so its members land in the same map. Every reader reports
 * bad input by throwing IllegalArgumentException, which document catches to drop just that line.
 */
package com.milelor.fwip.config;

import com.milelor.fwip.Fwip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of TOML the config files use: tables, dotted and quoted keys, strings (basic, literal and their
 * multi-line forms), integers, floats, booleans, arrays, inline tables and comments.
 *
 * <p>{@link #parse} flattens everything into one map keyed by the full dotted path ({@code [firing]} then
 * {@code dragAir = 0.99} gives {@code "firing.dragAir"}), the way {@link ConfigSpec} keys its values. Strings come
 * back as {@code String}, integers as {@code Long}, floats as {@code Double}, booleans as {@code Boolean} and arrays
 * as {@code List}. An entry it cannot read is logged and skipped, so its value falls back to the default.
 */
public final class Toml {

    private Toml() {
    }

    /**
     * Each call builds a fresh Parser, so nothing carries over between documents; a key given
     * twice keeps the later value, in the position of its first appearance.
     */
    public static Map<String, Object> parse(String text) {
        return new Parser(text).document();
    }

    /** A TOML basic string holding {@code s}, escaped so it reads back unchanged. */
    public static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20 || c == 0x7F) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Holds the text, the output map, the cursor and the current table; it is used once per parse
     * call.
     */
    private static final class Parser {
        private final String s;
        private final Map<String, Object> out = new LinkedHashMap<>();
        /**
         * Index of the next unread character; every reader leaves it just past what it consumed.
         */
        private int i;
        /**
         * Empty before any header, so join leaves top-level keys unprefixed.
         */
        private String table = "";

        Parser(String s) {
            this.s = s;
        }

        Map<String, Object> document() {
            while (true) {
                skipBlank(true);
                if (i >= s.length()) return out;
                int start = i;
                try {
                    if (s.charAt(i) == '[') header(); else entry(table);
                    endOfLine();
                } catch (IllegalArgumentException e) {
                    // The whole line from start is dropped and parsing resumes after its newline;
                    // inline-table members put before the failure stay in the map.
                    int end = s.indexOf('\n', start);
                    Fwip.LOGGER.warn("Config: skipped unreadable TOML ({}): {}", e.getMessage(),
                            s.substring(start, end < 0 ? s.length() : end).strip());
                    i = end < 0 ? s.length() : end + 1;
                }
            }
        }

        private void header() {
            i++;
            // A second '[' means an array of tables, which is rejected.
            if (peek() == '[') throw new IllegalArgumentException("arrays of tables are not supported");
            skipBlank(false);
            String name = key();
            skipBlank(false);
            expect(']');
            // The table is set only after the header has parsed fully, so a bad header leaves the
            // previous table in force.
            table = name;
        }

        /** {@code key = value} under {@code prefix}. */
        private void entry(String prefix) {
            // Under [firing], the key a.b is stored as firing.a.b.
            String key = join(prefix, key());
            skipBlank(false);
            expect('=');
            skipBlank(false);
            // The full key is passed so that an inline table can store its members beneath it;
            // null comes back only in that case.
            Object v = value(key);
            if (v != null) out.put(key, v);
        }

        /** A possibly dotted key, its parts joined with dots. */
        private String key() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                // Quoted parts are kept verbatim, dots included, so a quoted "a.b" and a bare a.b
                // give the same map key.
                if (c == '"') sb.append(basicString());
                else if (c == '\'') sb.append(literalString());
                else {
                    int from = i;
                    while (i < s.length() && isBare(s.charAt(i))) i++;
                    // An empty bare part, as in '= 1' or 'a..b', fails here.
                    if (from == i) throw new IllegalArgumentException("a key is missing");
                    sb.append(s, from, i);
                }
                skipBlank(false);
                if (peek() != '.') return sb.toString();
                i++;
                skipBlank(false);
                sb.append('.');
            }
        }

        /** The value at the cursor; an inline table is flattened under {@code key} and gives null. */
        private Object value(String key) {
            char c = peek();
            // The triple-quote form is tested first, since it begins with the single quote.
            if (c == '"') return s.startsWith("\"\"\"", i) ? multiline('"') : basicString();
            if (c == '\'') return s.startsWith("'''", i) ? multiline('\'') : literalString();
            if (c == '[') return array();
            if (c == '{') {
                inlineTable(key);
                return null;
            }
            // Matches only when no key character follows, so 'trueish' falls through to number(),
            // which rejects it; at() returns '\0' past the end.
            if (s.startsWith("true", i) && !isBare(at(i + 4))) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i) && !isBare(at(i + 5))) {
                i += 5;
                return Boolean.FALSE;
            }
            return number();
        }

        private List<Object> array() {
            i++;
            List<Object> list = new ArrayList<>();
            while (true) {
                // Blank lines and comments are skipped between elements, so an array may span
                // several lines.
                skipBlank(true);
                if (peek() == ']') {
                    i++;
                    return list;
                }
                if (peek() == '{') throw new IllegalArgumentException("tables inside arrays are not supported");
                // Elements get an empty key because they are not flattened; nested arrays recurse
                // through value().
                list.add(value(""));
                skipBlank(true);
                // A trailing comma is accepted: [1, 2,] gives [1, 2].
                if (peek() == ',') i++;
                else if (peek() != ']') throw new IllegalArgumentException("',' or ']' expected in an array");
            }
        }

        private void inlineTable(String key) {
            i++;
            // Only spaces and tabs are skipped, so an inline table must sit on one line.
            skipBlank(false);
            if (peek() == '}') {
                i++;
                return;
            }
            while (true) {
                // Under key p, {x = 1, y = 2} puts p.x and p.y.
                entry(key);
                skipBlank(false);
                char c = peek();
                // The separator is consumed before it is checked; at the end of input peek() gives
                // '\0', which fails the ',' test.
                i++;
                if (c == '}') return;
                if (c != ',') throw new IllegalArgumentException("',' or '}' expected in an inline table");
                skipBlank(false);
            }
        }

        private Object number() {
            int from = i;
            while (i < s.length() && "+-._0123456789abcdefinoxABCDEFINOX".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(from, i).replace("_", "");
            if (t.isEmpty()) throw new IllegalArgumentException("a value is missing");
            // u is the unsigned text, used to recognise inf, nan and radix prefixes; t keeps the
            // sign for decimal parsing.
            String u = t.startsWith("+") || t.startsWith("-") ? t.substring(1) : t;
            boolean negative = t.startsWith("-");
            try {
                switch (u) {
                    case "inf" -> { return negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY; }
                    case "nan" -> { return Double.NaN; }
                    default -> { }
                }
                // For example, -0x10 gives radix 16, parses "10" as 16 and returns -16.
                int radix = u.startsWith("0x") ? 16 : u.startsWith("0o") ? 8 : u.startsWith("0b") ? 2 : 10;
                if (radix != 10) {
                    long v = Long.parseLong(u.substring(2), radix);
                    return negative ? -v : v;
                }
                // A dot or an exponent makes the value a Double, for example 1e5 gives 100000.0.
                if (u.contains(".") || u.contains("e") || u.contains("E")) return Double.parseDouble(t);
                try {
                    return Long.parseLong(t);
                } catch (NumberFormatException tooLong) {
                    // An integer too large for a long, such as 99999999999999999999, comes back as
                    // a Double instead.
                    return Double.parseDouble(t);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a value: " + t);
            }
        }

        private String basicString() {
            i++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                // next() throws at the end of input, so an unclosed string on the last line also
                // fails.
                char c = next();
                if (c == '"') return sb.toString();
                if (c == '\n') throw new IllegalArgumentException("unterminated string");
                if (c == '\\') escape(sb);
                else sb.append(c);
            }
        }

        private String literalString() {
            i++;
            // Literal strings have no escapes; the closing quote must come before the next
            // newline.
            int end = s.indexOf('\'', i);
            int line = s.indexOf('\n', i);
            if (end < 0 || (line >= 0 && line < end)) throw new IllegalArgumentException("unterminated string");
            String v = s.substring(i, end);
            i = end + 1;
            return v;
        }

        /** A {@code """} or {@code '''} string; a newline right after the opening is dropped. */
        private String multiline(char quote) {
            i += 3;
            // Drops a CRLF or LF that directly follows the opening delimiter.
            if (peek() == '\r') i++;
            if (peek() == '\n') i++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                if (s.charAt(i) == quote && s.startsWith(String.valueOf(quote).repeat(3), i)) {
                    i += 3;
                    // Up to two quotes right before the closing three belong to the string.
                    for (int extra = 0; extra < 2 && peek() == quote; extra++) {
                        sb.append(quote);
                        i++;
                    }
                    return sb.toString();
                }
                char c = next();
                // Only the """ form handles escapes; ''' copies backslashes through as they are.
                if (quote == '"' && c == '\\') {
                    // A backslash at the end of a line trims the line break and the whitespace after it.
                    int j = i;
                    while (j < s.length() && (s.charAt(j) == ' ' || s.charAt(j) == '\t')) j++;
                    // This applies only when nothing but spaces and tabs lies between the
                    // backslash and the break. The loop that follows also eats any further blank
                    // lines, so "a \ + newline + '   b'" gives "a b".
                    if (j < s.length() && (s.charAt(j) == '\n' || s.charAt(j) == '\r')) {
                        i = j;
                        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
                    } else {
                        escape(sb);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        private void escape(StringBuilder sb) {
            char c = next();
            switch (c) {
                case '"' -> sb.append('"');
                case '\\' -> sb.append('\\');
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u', 'U' -> {
                    int n = c == 'u' ? 4 : 8;
                    if (i + n > s.length()) throw new IllegalArgumentException("bad escape");
                    try {
                        // Both non-hex digits and out-of-range code points throw, and either is
                        // reported as a bad escape.
                        sb.appendCodePoint(Integer.parseInt(s.substring(i, i + n), 16));
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException("bad escape");
                    }
                    i += n;
                }
                default -> throw new IllegalArgumentException("bad escape \\" + c);
            }
        }

        /** Spaces and tabs; with {@code lines}, also line breaks and comments. */
        private void skipBlank(boolean lines) {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\t' || (lines && (c == '\n' || c == '\r'))) {
                    i++;
                } else if (lines && c == '#') {
                    skipComment();
                } else {
                    return;
                }
            }
        }

        private void skipComment() {
            int end = s.indexOf('\n', i);
            // Stops on the newline without consuming it, so endOfLine still sees the line break.
            i = end < 0 ? s.length() : end;
        }

        /** After an entry only a comment may follow on the same line. */
        private void endOfLine() {
            skipBlank(false);
            if (peek() == '#') skipComment();
            if (peek() == '\r') i++;
            // The newline itself is left for document's skipBlank to consume.
            if (i < s.length() && s.charAt(i) != '\n') throw new IllegalArgumentException("unexpected text after a value");
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("'" + c + "' expected");
            i++;
        }

        private char peek() {
            return at(i);
        }

        private char at(int k) {
            // Returns '\0' past the end, so lookahead never throws and matches no expected
            // character.
            return k < s.length() ? s.charAt(k) : '\0';
        }

        private char next() {
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end of file");
            return s.charAt(i++);
        }

        private static boolean isBare(char c) {
            // ASCII letters, digits, '_' and '-' only.
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
        }

        private static String join(String prefix, String key) {
            return prefix.isEmpty() ? key : prefix + "." + key;
        }
    }
}
