/*
 * Keeps the ordered, keyed values of one config file and reads and writes that file as commented
 * TOML. Builders declare values through `add`, which rejects duplicate keys and any value declared
 * after `freeze`. `load` resets every value, applies the parsed file on top, and always ends in
 * `save`, so the file on disk is rewritten to match the values in memory. `save` renders text with
 * `write`, whose comments come from the bundled English lang file, which is read once and shared
 * by every spec. `snapshot` and `apply` turn the values into a map of key to string and back.
 */
package com.milelor.fwip.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A whole config: the ordered values of one file plus their load/save. Only the file, the side,
 * and the values differ between configs.
 *
 * <p>The saved file's comments are taken from {@code lang/en_us.json}.
 */
public final class ConfigSpec {
    /** Which kind of config this is. */
    public enum Side { SERVER, CLIENT, STARTUP }

    private final Side side;
    private final String fileName;
    /**
     * Insertion order is declaration order, and `write` and `snapshot` both follow it.
     */
    private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
    /**
     * Set once by `freeze` and never cleared, so every later declaration on any builder of this
     * spec throws.
     */
    private boolean frozen;
    /**
     * Static, so all specs share one parsed lang file, filled lazily by the synchronized
     * `englishLang`.
     */
    private static JsonObject cachedLang;

    ConfigSpec(Side side, String fileName) {
        this.side = side;
        this.fileName = fileName;
    }

    public Side side() {
        return side;
    }

    public String fileName() {
        return fileName;
    }

    /**
     * A read-only view of the live map, so it reflects later declarations rather than a copy.
     */
    public Map<String, ConfigValue<?>> values() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * Returns null for a key that was never declared.
     */
    public ConfigValue<?> get(String key) {
        return values.get(key);
    }

    public Builder builder(String prefix, String category, String page) {
        return new Builder(prefix, category, page);
    }

    /**
     * Checking `frozen` first means a late declaration reports the freeze even when its key is
     * also a duplicate.
     */
    private <V extends ConfigValue<?>> V add(V v) {
        if (frozen) {
            throw new IllegalStateException("Config value " + v.key() + " declared after the config was frozen");
        }
        // `putIfAbsent` keeps the first value under a key; a second declaration throws instead of
        // replacing it.
        if (values.putIfAbsent(v.key(), v) != null) {
            throw new IllegalStateException("Duplicate config key " + v.key());
        }
        return v;
    }

    void freeze() {
        frozen = true;
    }

    /** Declares values into this config, prefixing their keys and stamping category, page, and section. */
    public final class Builder {
        private final String prefix;
        private final String category;
        private final String page;
        private final String section;
        private final @Nullable String sharedLang;
        private boolean restart;

        /**
         * Starts with no section and no shared lang base.
         */
        Builder(String prefix, String category, String page) {
            this(prefix, category, page, "", null);
        }

        private Builder(String prefix, String category, String page, String section, @Nullable String sharedLang) {
            this.prefix = prefix;
            this.category = category;
            this.page = page;
            this.section = section;
            this.sharedLang = sharedLang;
        }

        /** Declares the following values as {@code <base>.<leaf>} lang entries, so several
         * blocks can share one set of names and comments. */
        public Builder sharedLang(String base) {
            // Returns a new builder and leaves this one unchanged; the new builder starts with no
            // pending restart mark.
            return new Builder(prefix, category, page, section, base);
        }

        private String k(String name) {
            // For example, prefix "hud" and name "showPullProgress" give "hud.showPullProgress".
            // An empty prefix leaves the key bare, and `write` then places it in the file's root
            // table.
            return prefix.isEmpty() ? name : prefix + "." + name;
        }

        /** Marks the next declared value as needing a restart. */
        public Builder restart() {
            // Mutates this builder, unlike `section` and `sharedLang`, so call it on the same
            // builder that declares the value.
            restart = true;
            return this;
        }

        private boolean r() {
            // Reads and clears the flag, and each factory method calls it exactly once, so
            // `restart()` marks only the next value.
            boolean x = restart;
            restart = false;
            return x;
        }

        /** Declares the following values as one section, written as a comment banner in the
         * TOML file. */
        public Builder section(String id) {
            // A new builder, so a restart mark pending on this one does not carry over.
            return new Builder(prefix, category, page, id, sharedLang);
        }

        /** The section id this builder currently declares into. */
        public String sectionId() {
            return section;
        }

        private <V extends ConfigValue<?>> V put(V v) {
            v.section(section);
            if (sharedLang != null) {
                // Uses only the key's last segment: with shared lang "darts", key
                // "visuals.particleAmount" gets the lang base "darts.particleAmount".
                v.langBase(sharedLang + "." + v.key().substring(v.key().lastIndexOf('.') + 1));
            }
            return ConfigSpec.this.add(v);
        }

        public ConfigValue.Bool bool(String name, boolean def) {
            return put(new ConfigValue.Bool(k(name), category, page, def, r()));
        }

        public ConfigValue.Int integer(String name, int def, int min, int max) {
            return put(new ConfigValue.Int(k(name), category, page, def, min, max, ConfigValue.Unit.NONE, r()));
        }

        public ConfigValue.Int integer(String name, int def, int min, int max, ConfigValue.Unit unit) {
            return put(new ConfigValue.Int(k(name), category, page, def, min, max, unit, r()));
        }

        public ConfigValue.Int ticks(String name, int def) {
            // The upper bound is 86,400 seconds times 20 ticks, that is 1,728,000 ticks, one day.
            return put(new ConfigValue.Int(k(name), category, page, def, 0, 86_400 * 20, ConfigValue.Unit.TICKS, r()));
        }

        public ConfigValue.Dbl number(String name, double def, double min, double max) {
            return put(new ConfigValue.Dbl(k(name), category, page, def, min, max, ConfigValue.Unit.NONE, r()));
        }

        public ConfigValue.Dbl number(String name, double def, double min, double max, ConfigValue.Unit unit) {
            return put(new ConfigValue.Dbl(k(name), category, page, def, min, max, unit, r()));
        }

        public ConfigValue.Dbl chance(String name, double def) {
            return put(new ConfigValue.Dbl(k(name), category, page, def, 0.0, 1.0, ConfigValue.Unit.CHANCE, r()));
        }

        public ConfigValue.Dbl blocks(String name, double def) {
            return put(new ConfigValue.Dbl(k(name), category, page, def, 0.0, 512.0, ConfigValue.Unit.BLOCKS, r()));
        }

        public ConfigValue.Dbl health(String name, double def) {
            return put(new ConfigValue.Dbl(k(name), category, page, def, 0.0, 1024.0, ConfigValue.Unit.HEALTH, r()));
        }

        public ConfigValue.Dbl multiplier(String name, double def) {
            return put(new ConfigValue.Dbl(k(name), category, page, def, 0.0, 64.0, ConfigValue.Unit.MULTIPLIER, r()));
        }

        /** A 0..1 fraction shown as a percentage. */
        public ConfigValue.Dbl percent(String name, double def) {
            // Stored as a fraction, so 0.5 means half, not 0.5 percent.
            return put(new ConfigValue.Dbl(k(name), category, page, def, 0.0, 1.0, ConfigValue.Unit.PERCENT, r()));
        }

        public ConfigValue.Dbl speed(String name, double def, double max) {
            return put(new ConfigValue.Dbl(k(name), category, page, def, 0.0, max, ConfigValue.Unit.BLOCKS_PER_TICK, r()));
        }

        public ConfigValue.Dbl degrees(String name, double def, double min, double max) {
            return put(new ConfigValue.Dbl(k(name), category, page, def, min, max, ConfigValue.Unit.DEGREES, r()));
        }

        public ConfigValue.Int count(String name, int def, int max) {
            // Like `integer`, but the minimum is fixed at 0.
            return put(new ConfigValue.Int(k(name), category, page, def, 0, max, ConfigValue.Unit.NONE, r()));
        }

        public ConfigValue.Str string(String name, String def) {
            return put(new ConfigValue.Str(k(name), category, page, def, r()));
        }

        public ConfigValue.StrList list(String name, List<String> def) {
            return put(new ConfigValue.StrList(k(name), category, page, def, r()));
        }

        public <E extends Enum<E>> ConfigValue.Choice<E> choice(String name, Class<E> type, E def) {
            return put(new ConfigValue.Choice<>(k(name), category, page, type, def, r()));
        }

        public ConfigValue.Color color(String name, int rgb) {
            return put(new ConfigValue.Color(k(name), category, page, rgb, r()));
        }
    }

    /** Reads {@code file}, defaulting every value that is absent or invalid, and rewrites it.
     * A missing file is copied from {@code template} when one exists. */
    public void load(Path file, Path template) {
        load(file, template, false);
    }

    /** {@code fresh} replaces any existing file with the template, or with defaults when there
     * is no template. */
    public void load(Path file, Path template, boolean fresh) {
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            // The template is copied only when it is non-null and exists, and only when the file
            // is missing or `fresh` is set.
            if ((fresh || !java.nio.file.Files.exists(file)) && template != null && java.nio.file.Files.exists(template)) {
                java.nio.file.Files.copy(template, file, StandardCopyOption.REPLACE_EXISTING);
            } else if (fresh) {
                // With `fresh` and no usable template, the old file is deleted, so the values stay
                // at their defaults and `save` writes a default file.
                java.nio.file.Files.deleteIfExists(file);
            }
            // Resetting first means a key missing from the file falls back to its default rather
            // than keeping a value from an earlier load.
            values.values().forEach(ConfigValue::reset);
            if (java.nio.file.Files.exists(file)) {
                Map<String, Object> raw = Toml.parse(java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8));
                raw.forEach((key, v) -> {
                    // Parsed keys are looked up directly, so they must match the full dotted keys
                    // declared by the builders.
                    ConfigValue<?> cv = values.get(key);
                    if (cv == null) {
                        Fwip.LOGGER.debug("Config {}: unknown key {} ignored", fileName, key);
                    } else if (!cv.set(v)) {
                        Fwip.LOGGER.warn("Config {}: invalid value '{}' for {} (expected {}), reset to default {}",
                                fileName, v, key, cv.rangeText(), cv.asString());
                    }
                });
            }
            // Rewriting after every load drops unknown keys and refreshes the comments and any
            // values that failed to apply.
            save(file);
        } catch (IOException e) {
            // Covers the directory, copy, delete and read steps; `save` handles its own write
            // errors and does not throw here.
            Fwip.LOGGER.error("Could not read config {}; using defaults", file, e);
            // Resets again because some keys may already have been applied before the failure.
            values.values().forEach(ConfigValue::reset);
        }
    }

    /** Writes to a temporary file and moves it into place, retrying the move a few times before
     * falling back to writing the file in place. */
    public void save(Path file) {
        // The text is built before any file is touched, so a render failure cannot leave a
        // half-written temporary file.
        String text = write();
        // A sibling in the same directory, so the move can be atomic.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(tmp, text, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            Fwip.LOGGER.error("Could not write config {}", file, e);
            // If the temporary file cannot be written, the existing file is left untouched.
            return;
        }
        IOException last = null;
        // Waits 20, 40, 80, 160, then 320 ms after each failed move, at most 620 ms in all; it
        // also waits after the fifth failure.
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                java.nio.file.Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(20L << attempt);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops retrying, then falls through to the
                    // in-place write.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Reached only after a move failed, so `last` is always set here.
        try {
            java.nio.file.Files.writeString(file, text, java.nio.charset.StandardCharsets.UTF_8);
            java.nio.file.Files.deleteIfExists(tmp);
            Fwip.LOGGER.warn("Config {}: the atomic replace kept failing ({}), wrote it in place", file, last.getMessage());
        } catch (IOException e) {
            // Attaches the move failure to the write failure, so one log entry shows both.
            e.addSuppressed(last);
            Fwip.LOGGER.error("Could not write config {}", file, e);
        }
    }

    /** The file text: a header, then every key grouped into TOML tables by key prefix, with
     * section banners and a name, tooltip, default, and range comment above each value. */
    private String write() {
        // With an empty lang object, every name falls back to the raw key and tooltips are left
        // out.
        JsonObject lang = englishLang();
        StringBuilder sb = new StringBuilder();
        sb.append("# Fwip: Darts & Blowguns - ").append(side == Side.STARTUP
                ? "STARTUP config (values read once while the game starts, e.g. item durabilities). Global; needs a restart.\n"
                : side == Side.SERVER
                ? "SERVER config (gameplay numbers). Lives in the world's serverconfig folder, synced to clients on join.\n"
                : "CLIENT config (visual/audio preferences, HUD, accessibility). Per player.\n");
        sb.append("# Every value lists its default and range. Invalid values are reset to the default with a log warning.\n");
        sb.append("# Durations are in ticks (20 ticks = 1 second).\n");
        // file-root keys first, then one table per key prefix, in declaration order
        java.util.Map<String, List<ConfigValue<?>>> tables = new LinkedHashMap<>();
        // Putting the root table in first makes bare keys come before any [table] header, since
        // TOML assigns keys to the most recent header.
        tables.put("", new ArrayList<>());
        for (ConfigValue<?> v : values.values()) {
            int dot = v.key().lastIndexOf('.');
            // For example, "a.b.c" goes into table "a.b" and is written with the leaf "c".
            String table = dot < 0 ? "" : v.key().substring(0, dot);
            tables.computeIfAbsent(table, tableName -> new ArrayList<>()).add(v);
        }
        for (var t : tables.entrySet()) {
            // A file without root keys writes nothing for the empty root table.
            if (t.getValue().isEmpty()) continue;
            sb.append('\n');
            if (!t.getKey().isEmpty()) {
                // Root keys are written with no header.
                sb.append('[').append(t.getKey()).append("]\n");
            }
            String section = "";
            for (ConfigValue<?> v : ConfigValue.grouped(t.getValue())) {
                // A banner is written each time a value's section differs from the previous
                // value's section within this table.
                if (!v.section().equals(section)) {
                    section = v.section();
                    if (!section.isEmpty()) {
                        String key = ConfigValue.sectionLangKey(section);
                        sb.append("\n# ---- ").append(lang.has(key) ? lang.get(key).getAsString() : section)
                                .append(" ----\n");
                    }
                }
                // With no lang entry, the full dotted key stands in as the name.
                String name = lang.has(v.langKey()) ? lang.get(v.langKey()).getAsString() : v.key();
                String tip = lang.has(v.tooltipKey()) ? lang.get(v.tooltipKey()).getAsString() : "";
                sb.append("# ").append(name);
                if (!tip.isEmpty()) {
                    // Newlines are replaced so the tooltip stays on its single # line.
                    sb.append(" - ").append(tip.replace("\n", " "));
                }
                sb.append('\n');
                // Only integer values in ticks get the unit suffix; other units are shown only
                // through `rangeText`.
                String unit = v instanceof ConfigValue.Int i && i.unit() == ConfigValue.Unit.TICKS
                        ? " (ticks)" : "";
                // List defaults are shown as "[...]" rather than spelled out.
                sb.append("# default: ").append(v.defaultValue() instanceof List<?> ? "[...]" : defaultText(v)).append(unit)
                        .append(" | range: ").append(v.rangeText());
                if (v.needsRestart()) {
                    sb.append(" | needs restart");
                }
                sb.append('\n');
                // Only the leaf is written, because the table header already carries the prefix.
                String leaf = v.key().substring(v.key().lastIndexOf('.') + 1);
                sb.append(leaf).append(" = ").append(v.toToml()).append('\n');
            }
        }
        return sb.toString();
    }

    private static String defaultText(ConfigValue<?> v) {
        Object d = v.defaultValue();
        if (v instanceof ConfigValue.Color) {
            // Colors are shown as six hex digits, for example 0xff8800 as "#ff8800".
            return String.format("#%06x", (Integer) d);
        }
        if (d instanceof Enum<?> e) {
            // Enum defaults are lower-cased, so AUTO is shown as "auto".
            return e.name().toLowerCase(java.util.Locale.ROOT);
        }
        return String.valueOf(d);
    }

    /** The bundled English lang file, read once; empty if it can't be read. */
    private static synchronized JsonObject englishLang() {
        // Synchronized, so concurrent saves parse the resource only once; a failed read is cached
        // as empty and never retried.
        if (cachedLang == null) {
            try (InputStream in = ConfigSpec.class.getResourceAsStream("/assets/fwip/lang/en_us.json")) {
                // A missing resource yields an empty object instead of an error.
                cachedLang = in == null ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                Fwip.LOGGER.warn("Could not read en_us.json for config comments", e);
                cachedLang = new JsonObject();
            }
        }
        return cachedLang;
    }

    /** Flat view: key to current value as a string. */
    public Map<String, String> snapshot() {
        Map<String, String> m = new LinkedHashMap<>();
        // Insertion order matches declaration order, so repeated snapshots list the keys the same
        // way.
        values.forEach((k, v) -> m.put(k, v.asString()));
        return m;
    }

    /** Applies string values by key; unknown keys are ignored. */
    public void apply(Map<String, String> snapshot) {
        // The result of `set` is not checked, so a value that fails to apply is dropped silently,
        // unlike in `load`.
        snapshot.forEach((k, s) -> {
            ConfigValue<?> v = values.get(k);
            if (v != null) {
                if (v instanceof ConfigValue.StrList) {
                    v.set(s);
                } else {
                    v.set(s);
                }
            }
        });
    }
}
