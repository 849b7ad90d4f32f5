package com.milelor.fwip.client.screen.config;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.dart.DartGroup;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.BlowgunTier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// Organises the whole config registry into chapters and pages for the config menu.
///
/// Values are grouped by their own category, page and section, so new values appear in the
/// menu without the menu having to know about them.
final class ConfigModel {
    /// Chapter order in the sidebar; chapters not listed here follow, and debug always goes last.
    static final List<String> ORDER = List.of(
            "general", "blowguns", "firing", "enchantments", "pouch",
            "stuck", "pulling", "barbed",
            "darts_basic", "darts_mind", "darts_body", "darts_elemental",
            "darts_movement", "darts_trap", "absurd",
            "visuals", "audio", "accessibility", "compat",
            "debug");

    enum Side {
        SERVER, STARTUP, CLIENT
    }

    /// A config value as the menu sees it: where it lives, and which chapter/sub-page it belongs to.
    record Entry(ConfigValue<?> value, Side side, String category, String page) {
        Component label() {
            return ConfigModel.label(value);
        }

        String section() {
            return value.section();
        }
    }

    /// One page (tab) of a chapter. A page named for a dart type carries that dart.
    static final class Page {
        final String id;
        final List<Entry> entries = new ArrayList<>();
        final @Nullable DartType dart;

        Page(String id, @Nullable DartType dart) {
            this.id = id;
            this.dart = dart;
        }

        /// Reorders the page's values so each section's values appear together. The order being:
        ///   ungrouped values,
        ///   then sectioned values, in the order each section is first met,
        ///   then the [ConfigValue#TRAILING_SECTIONS] sections last.
        void group() {
            Map<String, List<Entry>> bySection = new LinkedHashMap<>();
            for (Entry e : entries) {
                // The section "" holds the ungrouped values.
                bySection.computeIfAbsent(e.section(), s -> new ArrayList<>()).add(e);
            }
            // With one group or none, the declaration order is kept as it is.
            if (bySection.size() <= 1) return;
            entries.clear();
            List<Entry> top = bySection.remove("");
            if (top != null) entries.addAll(top);
            // Trailing sections sink below regardless of where they were first declared.
            List<List<Entry>> trailing = new ArrayList<>();
            // Trailing sections appear in the order TRAILING_SECTIONS lists them.
            for (String t : ConfigValue.TRAILING_SECTIONS) {
                List<Entry> l = bySection.remove(t);
                if (l != null) {
                    trailing.add(l);
                }
            }
            // The LinkedHashMap keeps the remaining sections in the order they were first met.
            bySection.values().forEach(entries::addAll);
            trailing.forEach(entries::addAll);
        }
    }

    /// One chapter in the sidebar.
    static final class Category {
        final String id;
        final Map<String, Page> pages = new LinkedHashMap<>();

        Category(String id) {
            this.id = id;
        }

        /// True for one of the per-kind dart chapters (e.g. "darts_mind").
        boolean dartGroup() {
            for (DartGroup g : DartGroup.values()) {
                if (g.configCategory().equals(id)) return true;
            }
            return false;
        }

        List<Page> pageList() {
            // Returns a copy, so changes to the list don't touch the map.
            return new ArrayList<>(pages.values());
        }

        List<Entry> all() {
            List<Entry> l = new ArrayList<>();
            for (Page p : pages.values()) l.addAll(p.entries);
            return l;
        }
    }

    final List<Category> categories = new ArrayList<>();

    ConfigModel() {
        Map<String, Category> byId = new LinkedHashMap<>();
        // Seeding in ORDER fixes the sidebar order. Categories that aren't listed are added by
        // computeIfAbsent later, in the order they are first met.
        for (String id : ORDER) byId.put(id, new Category(id));
        // Server entries are added first, then startup, then client. That is their order within a
        // shared page before grouping.
        add(byId, FwipConfig.SERVER, Side.SERVER);
        add(byId, FwipConfig.STARTUP, Side.STARTUP);
        add(byId, FwipConfig.CLIENT, Side.CLIENT);

        // Each dart chapter shows its main tab first, then one page per dart type of the group
        // (even types without options of their own), then any remaining pages.
        for (DartGroup g : DartGroup.values()) {
            Category c = byId.get(g.configCategory());
            // Only null when the group's category is neither in ORDER nor used by any value.
            if (c == null) continue;
            Map<String, Page> ordered = new LinkedHashMap<>();
            Page main = c.pages.get("");
            if (main != null) ordered.put("", main);
            for (DartType t : DartTypes.byGroup(g)) {
                Page p = c.pages.get(t.path());
                // Dart types without values get an empty page, so every type has a tab. This also
                // means a listed dart chapter is kept even if none of its types has a value.
                ordered.put(t.path(), p != null ? p : new Page(t.path(), t));
            }
            // putIfAbsent keeps the placements above and appends the other pages in their original
            // order.
            c.pages.forEach(ordered::putIfAbsent);
            c.pages.clear();
            c.pages.putAll(ordered);
        }
        // The blowgun chapter: main tab first, then the tier pages in tier order.
        Category blowguns = byId.get("blowguns");
        if (blowguns != null) {
            Map<String, Page> ordered = new LinkedHashMap<>();
            Page main = blowguns.pages.get("");
            if (main != null) ordered.put("", main);
            for (BlowgunTier t : BlowgunTier.values()) {
                Page p = blowguns.pages.get(t.path());
                // Unlike dart types, tiers without values get no page.
                if (p != null) ordered.put(t.path(), p);
            }
            blowguns.pages.forEach(ordered::putIfAbsent);
            blowguns.pages.clear();
            blowguns.pages.putAll(ordered);
        }

        // Debug goes last, empty chapters are left out.
        Category debug = byId.remove("debug");
        for (Category c : byId.values()) {
            if (!c.pages.isEmpty()) categories.add(c);
        }
        if (debug != null && !debug.pages.isEmpty()) categories.add(debug);
        for (Category c : categories) {
            // Grouping runs after page ordering and only touches entries within each page.
            for (Page p : c.pages.values()) p.group();
        }
    }

    private static void add(Map<String, Category> byId, ConfigSpec spec, Side side) {
        for (ConfigValue<?> v : spec.values().values()) {
            Category c = byId.computeIfAbsent(v.category(), Category::new);
            // Null for a page that isn't named for a dart type. Only the value that creates the
            // page sets its dart.
            DartType dart = DartTypes.byPath(v.page());
            Page p = c.pages.computeIfAbsent(v.page(), id -> new Page(id, dart));
            p.entries.add(new Entry(v, side, v.category(), v.page()));
        }
    }

    // ---- names & lang keys ----

    /// Translated chapter name. Falls back to a prettified id for an unknown chapter so a value added
    /// under a brand-new category shows something sane instead of a raw key.
    static Component categoryLabel(String id) {
        String key = "fwip.config.category." + id;
        return Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(prettify(id));
    }

    static Component pageLabel(Category c, Page p) {
        // The empty id is the chapter's main tab.
        if (p.id.isEmpty()) {
            return Component.translatable("fwip.config.page.main");
        }
        // A dart page is labelled with its dart's name.
        if (p.dart != null) {
            return Component.translatable(p.dart.translationKey());
        }
        // A blowgun tier page is labelled with the tier's item name.
        BlowgunTier tier = BlowgunTier.byName(p.id);
        if (tier != null) {
            return Component.translatable("item.fwip." + tier.path());
        }
        String key = "fwip.config.page." + c.id + "." + p.id;
        return Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(prettify(p.id));
    }

    /// Translated value name, a prettified key as fallback.
    static Component label(ConfigValue<?> v) {
        return Language.getInstance().has(v.langKey())
                ? Component.translatable(v.langKey())
                : Component.literal(prettify(v.key().substring(v.key().lastIndexOf('.') + 1)));
    }

    /// Translated description, or null if none (the entry then shows no tooltip).
    static @Nullable Component tooltip(ConfigValue<?> v) {
        return Language.getInstance().has(v.tooltipKey()) ? Component.translatable(v.tooltipKey()) : null;
    }

    /// Translated name of a grouped section, shown as its header. Falls back to
    /// a prettified id so an unnamed group still reads sanely rather than showing a raw key.
    static Component sectionLabel(String id) {
        String key = ConfigValue.sectionLangKey(id);
        return Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(prettify(id));
    }

    /// "shoot_on_right_click" -> "Shoot on right click": for names without a translation yet,
    /// so the menu is readable before every string is translated. Dots become spaces too, and
    /// camel-case humps are split into lowercase words.
    static String prettify(String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '_' || c == '.') {
                sb.append(' ');
            } else if (Character.isUpperCase(c) && i > 0) {
                sb.append(' ').append(Character.toLowerCase(c));
            } else {
                sb.append(i == 0 ? Character.toUpperCase(c) : c);
            }
        }
        return sb.toString();
    }

    /// The lowercased text a search matches against: label, raw key, tooltip, its chapter and page
    /// titles, and its section header, so a search finds it from any of them.
    static String searchText(Category c, Page p, Entry e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.label().getString()).append(' ').append(e.value().key()).append(' ');
        Component tip = tooltip(e.value());
        if (tip != null) sb.append(tip.getString()).append(' ');
        // Labels come from the current language, so the search text follows it.
        sb.append(categoryLabel(c.id).getString()).append(' ').append(pageLabel(c, p).getString());
        if (!e.section().isEmpty()) sb.append(' ').append(sectionLabel(e.section()).getString());
        // Lowercased with Locale.ROOT, so the result does not depend on the user's locale. The
        // query must be lowercased the same way to match.
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
