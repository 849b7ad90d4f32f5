package com.milelor.fwip.config;

import com.milelor.fwip.Fwip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * One setting: key, category, page, default, restart flag and its live value in a single declaration.
 *
 * <p>The descriptor owns its live value (volatile), so reads are a single volatile read, and validation
 * lives in exactly one place per type.
 *
 * <p>The type system is closed ({@code sealed}): a new value type is a new subclass here.
 */
public abstract sealed class ConfigValue<T> implements Supplier<T>
        permits ConfigValue.Bool, ConfigValue.Int, ConfigValue.Dbl, ConfigValue.Str,
                ConfigValue.StrList, ConfigValue.Choice, ConfigValue.Color {

    /** Unit a value is measured in; the stored value stays the raw number. */
    public enum Unit {
        NONE, TICKS, BLOCKS, BLOCKS_PER_TICK, DEGREES, PERCENT, HEALTH, CHANCE, MULTIPLIER, EMERALDS
    }

    private final String key;
    private final String category;
    private final String page;
    private final T defaultValue;
    private final boolean needsRestart;
    // Per-value lang-key base, overridable per value.
    private String langBase;
    private volatile T value;
    // Internal id of the config-screen section this value renders under; "" = no section.
    // Its display name comes from its own lang key ("fwip.config.section.<id>"). See {@link #grouped}.
    private String section = "";
    /**
     * Null is stored as "", so grouped treats the value as sectionless.
     */
    final void section(String id) { this.section = id == null ? "" : id; }
    public final String section() { return section; }

    /** Lang key for a section id. */
    public static String sectionLangKey(String id) { return "fwip.config.section." + id; }

    /** Section ids that render last, after all other sections. */
    public static final List<String> TRAILING_SECTIONS = List.of("dart_rules", "client");

    /**
     * Order values by their sections: the values without a section first, then each declared section as
     * one contiguous block (declaration order preserved inside a section), then the
     * {@link #TRAILING_SECTIONS} blocks last. Returns the input unchanged when no sections are declared.
     */
    public static <V extends ConfigValue<?>> List<V> grouped(List<V> values) {
        Map<String, List<V>> by = new LinkedHashMap<>();
        by.put("", new ArrayList<>());
        for (V v : values)
            by.computeIfAbsent(v.section(), s -> new ArrayList<>()).add(v);
        // When every value is sectionless the map holds only the "" entry. The caller then gets
        // its own list back, not a copy.
        if (by.size() <= 2 && by.get("").size() == values.size()) return values; // no declared sections
        // Removing "" keeps its block from being appended a second time by by.values() below.
        List<V> out = new ArrayList<>(by.remove(""));
        Map<String, List<V>> trailing = new LinkedHashMap<>();
        // Trailing blocks follow the order of TRAILING_SECTIONS, not the order they were declared
        // in.
        for (String t : TRAILING_SECTIONS)
            { List<V> l = by.remove(t); if (l != null) trailing.put(t, l); }
        by.values().forEach(out::addAll);
        trailing.values().forEach(out::addAll);
        return out;
    }

    protected ConfigValue(String key, String category, String page, T defaultValue, boolean needsRestart) {
        this.key = key;
        this.category = category;
        this.page = page;
        this.defaultValue = defaultValue;
        // The live value starts at the default until set, setTyped or reset changes it.
        this.value = defaultValue;
        this.needsRestart = needsRestart;
        // This follows the fwip.config.<key> convention until langBase(String) redirects it.
        this.langBase = "fwip.config." + key;
    }

    /** Redirects this value's lang keys from the convention (fwip.config.<key>) to another base. */
    final void langBase(String base) { this.langBase = base; }

    public final String key() { return key; }
    public final String category() { return category; }
    public final String page() { return page; }
    public final T defaultValue() { return defaultValue; }
    public final boolean needsRestart() { return needsRestart; }

    /** Current value; one volatile read. */
    @Override public final T get() { return value; }

    /** Reset this value to its declared default. */
    public final void reset() { this.value = defaultValue; }

    /** Lang key for the row's label; defaults to {@code fwip.config.<key>}. */
    public final String langKey() { return langBase; }
    /** Lang key for the tooltip. */
    public final String tooltipKey() { return langBase + ".tooltip"; }

    /**
     * Parse + validate + store. Returns false (value unchanged) for unparseable input.
     */
    public final boolean set(Object raw) {
        // The result is stored as is. Int and Dbl parse call validate themselves, so clamping
        // happens inside parse.
        T parsed = parse(raw);
        if (parsed == null) return false;
        this.value = parsed;
        return true;
    }

    /** Store an already-typed value. Validation still applies. */
    public final void setTyped(T v) {
        // A null result leaves the value unchanged. Bool and Str pass null through, so
        // setTyped(null) is ignored for them. The other types throw on null.
        T valid = validate(v);
        if (valid != null) this.value = valid;
    }

    /** Parse raw input to the type, or null. */
    protected abstract T parse(Object raw);
    /** Clamp/normalize a value. */
    protected abstract T validate(T v);
    /** Render the current value for the TOML file body. */
    public abstract String toToml();
    /** Human-readable range/format hint. */
    public abstract String rangeText();

    /** Current value as plain text. */
    public String asString() { return String.valueOf(value); }

    // ---- concrete families ------------------------------------------------

    public static final class Bool extends ConfigValue<Boolean> {
        Bool(String key, String category, String page, boolean def, boolean restart) {
            super(key, category, page, def, restart);
        }
        @Override protected Boolean parse(Object raw) {
            // Accept the common spellings; anything else is rejected.
            return switch (String.valueOf(raw).strip().toLowerCase(Locale.ROOT)) {
                case "true", "on", "yes", "1" -> Boolean.TRUE;
                case "false", "off", "no", "0" -> Boolean.FALSE;
                default -> null;
            };
        }
        @Override protected Boolean validate(Boolean v) { return v; }
        @Override public String toToml() { return String.valueOf(get()); }
        @Override public String rangeText() { return "true / false"; }
        public boolean on() { return get(); }
    }

    /**
     * Bounded integer. Decimal input is rounded; out-of-range values are clamped with a warning.
     */
    public static final class Int extends ConfigValue<Integer> {
        private final int min, max;
        private final Unit unit;
        Int(String key, String category, String page, int def, int min, int max, Unit unit, boolean restart) {
            super(key, category, page, def, restart);
            this.min = min; this.max = max; this.unit = unit;
            // A bad default fails when the value is declared, not later when it is loaded.
            if (def < min || def > max) throw new IllegalArgumentException("default out of range for " + key);
        }
        @Override protected Integer parse(Object raw) {
            try {
                String s = String.valueOf(raw).strip().replace("_", "");
                // Decimal text is rounded half up ("2.5" becomes 3) and parsed as long so values
                // past the int range saturate instead of wrapping: "3_000_000_000" becomes
                // Integer.MAX_VALUE and then clamps to max. Text with an exponent, such as "1e3",
                // has no dot and is rejected.
                long l = s.contains(".") ? Math.round(Double.parseDouble(s)) : Long.parseLong(s);
                return validate((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, l)));
            } catch (NumberFormatException e) { return null; }
        }
        @Override protected Integer validate(Integer v) {
            int c = Math.max(min, Math.min(max, v));
            if (c != v) Fwip.LOGGER.warn("Config {}: {} out of range {}, clamped to {}", key(), v, rangeText(), c);
            return c;
        }
        @Override public String toToml() { return String.valueOf(get()); }
        @Override public String rangeText() { return min + " .. " + max; }
        public int min() { return min; }
        public int max() { return max; }
        public Unit unit() { return unit; }
        public int i() { return get(); }
    }

    /** Bounded double, same clamping policy as {@link Int}. */
    public static final class Dbl extends ConfigValue<Double> {
        private final double min, max;
        private final Unit unit;
        Dbl(String key, String category, String page, double def, double min, double max, Unit unit, boolean restart) {
            super(key, category, page, def, restart);
            this.min = min; this.max = max; this.unit = unit;
            if (def < min || def > max) throw new IllegalArgumentException("default out of range for " + key);
        }
        @Override protected Double parse(Object raw) {
            try {
                double d = Double.parseDouble(String.valueOf(raw).strip().replace("_", ""));
                // Double.parseDouble accepts "NaN" and "Infinity". NaN would slip through the
                // min/max clamp unchanged, so both are rejected here rather than stored.
                return (Double.isNaN(d) || Double.isInfinite(d)) ? null : validate(d);
            } catch (NumberFormatException e) { return null; }
        }
        @Override protected Double validate(Double v) {
            double c = Math.max(min, Math.min(max, v));
            if (c != v) Fwip.LOGGER.warn("Config {}: {} out of range {}, clamped to {}", key(), v, rangeText(), c);
            return c;
        }
        @Override public String toToml() {
            // Whole values keep a ".0" so they read back as doubles; everything else uses String.valueOf.
            double d = get();
            // String.valueOf switches to exponent form from 1e7 upward ("1.0E7"), so whole values
            // below 1e15 are written as plain decimals instead ("10000000.0").
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return String.format(java.util.Locale.ROOT, "%.1f", d);
            return String.valueOf(d);
        }
        @Override public String rangeText() { return trim(min) + " .. " + trim(max); }
        /**
         * Whole bounds print without the ".0", so 0.0 and 1.0 show as "0 .. 1". The long cast is
         * exact below 1e15.
         */
        private static String trim(double d) { return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d); }
        public double min() { return min; }
        public double max() { return max; }
        public Unit unit() { return unit; }
        public double d() { return get(); }
        public float f() { return get().floatValue(); }
    }

    public static final class Str extends ConfigValue<String> {
        Str(String key, String category, String page, String def, boolean restart) {
            super(key, category, page, def, restart);
        }
        @Override protected String parse(Object raw) { return raw instanceof String s ? s : null; }
        @Override protected String validate(String v) { return v; }
        @Override public String toToml() { return Toml.quote(get()); }
        @Override public String rangeText() { return "text"; }
    }

    public static final class StrList extends ConfigValue<List<String>> {
        StrList(String key, String category, String page, List<String> def, boolean restart) {
            // The default is copied into an immutable list, so reset can share it safely with
            // every reader.
            super(key, category, page, List.copyOf(def), restart);
        }
        /** Accepts a list or comma-separated text; empty text clears the list. */
        @SuppressWarnings("unchecked")
        @Override protected List<String> parse(Object raw) {
            // The elements are not checked to be strings. List.copyOf throws on null elements.
            if (raw instanceof List<?> l) return List.copyOf((List<String>) l);
            if (raw instanceof String s) {
                String t = s.strip();
                if (t.isEmpty()) return List.of();
                List<String> out = new ArrayList<>();
                // Blank entries are dropped, so "a, ,b" gives [a, b]. An entry cannot contain a
                // comma in this text form.
                for (String part : t.split(",")) if (!part.isBlank()) out.add(part.strip());
                return List.copyOf(out);
            }
            return null;
        }
        @Override protected List<String> validate(List<String> v) { return List.copyOf(v); }
        @Override public String toToml() {
            StringBuilder sb = new StringBuilder("[");
            List<String> l = get();
            for (int i = 0; i < l.size(); i++) { if (i > 0) sb.append(", "); sb.append(Toml.quote(l.get(i))); }
            return sb.append(']').toString();
        }
        @Override public String rangeText() { return "list of text"; }
        /**
         * No spaces after commas. This text parses back to the same list as long as no entry
         * contains a comma or edge whitespace.
         */
        @Override public String asString() { return String.join(",", get()); }
    }

    /** Enum choice; persisted as its lowercase name, parsed case-insensitively. */
    public static final class Choice<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;
        Choice(String key, String category, String page, Class<E> type, E def, boolean restart) {
            super(key, category, page, def, restart);
            this.type = type;
        }
        @Override protected E parse(Object raw) {
            String s = String.valueOf(raw).strip();
            // Matching ignores case, so the lowercase name written by toToml reads back as the
            // same constant.
            for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(s)) return e;
            return null;
        }
        @Override protected E validate(E v) { return Objects.requireNonNull(v); }
        @Override public String toToml() { return Toml.quote(get().name().toLowerCase(Locale.ROOT)); }
        @Override public String rangeText() {
            StringBuilder sb = new StringBuilder();
            for (E e : type.getEnumConstants()) { if (!sb.isEmpty()) sb.append(" / "); sb.append(e.name().toLowerCase(Locale.ROOT)); }
            return sb.toString();
        }
        @Override public String asString() { return get().name().toLowerCase(Locale.ROOT); }
        public Class<E> type() { return type; }
    }

    /** 24-bit RGB stored as an int; edited as {@code "#rrggbb"} text. */
    public static final class Color extends ConfigValue<Integer> {
        Color(String key, String category, String page, int def, boolean restart) {
            // The default is masked the same way as parsed input.
            super(key, category, page, def & 0xFFFFFF, restart);
        }
        /** Accepts {@code #rrggbb}, {@code 0xrrggbb} and bare hex. */
        @Override protected Integer parse(Object raw) {
            String s = String.valueOf(raw).strip();
            // Both prefixes are stripped in turn, and only lowercase "0x" is recognized.
            if (s.startsWith("#")) s = s.substring(1);
            if (s.startsWith("0x")) s = s.substring(2);
            // The mask keeps the low 24 bits. "#FF8800" gives 0xFF8800, and a signed "-1" gives
            // 0xFFFFFF.
            try { return Integer.parseInt(s, 16) & 0xFFFFFF; }
            catch (NumberFormatException e) { return null; }
        }
        @Override protected Integer validate(Integer v) { return v & 0xFFFFFF; }
        @Override public String toToml() { return Toml.quote(asString()); }
        @Override public String rangeText() { return "#rrggbb"; }
        /**
         * Zero padding keeps six digits, so 0x00ff00 renders as "#00ff00" and parses back
         * unchanged.
         */
        @Override public String asString() { return String.format(Locale.ROOT, "#%06x", get()); }
    }
}
