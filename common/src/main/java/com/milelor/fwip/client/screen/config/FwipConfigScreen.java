/*
 * Builds and runs the mod's settings screen from the categories, pages and entries of a
 * ConfigModel, with every change routed through one ConfigEdits instance that records, undoes,
 * resets and saves values. rebuild() turns either the current category page or the search and
 * "Changed only" results into a list of Row records with pixel offsets. The render, tooltip and
 * click code all walk that same list and recompute the same geometry, so their layouts must stay
 * in step. A popup or a floating text editor, while open, takes input before anything else. tick()
 * rebuilds the list whenever the edit version changes and no control, editor or popup is in use.
 */
package com.milelor.fwip.client.screen.config;

import com.milelor.fwip.client.screen.CreditsScreen;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.config.ConfigText;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.registry.FwipSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The mod's own settings screen: a category tab column, a search box with a "Changed only"
 * toggle, page chips per category and a scrolling list of sectioned settings, all drawn with
 * {@link ConfigSprites}.
 */
public final class FwipConfigScreen extends Screen implements ConfigWidgets.Host {

    /**
     * Pixel heights of a setting row, a category tab, a header or note line and a section header;
     * rebuild() uses them to place rows, and tab hit-testing divides by TAB_H.
     */
    private static final int ROW_H = 26;
    private static final int TAB_H = 17;
    private static final int HEADER_H = 14;
    private static final int SECTION_H = 16;

    /**
     * Screen shown again by onClose(); null is passed straight to setScreen.
     */
    private final @Nullable Screen parent;
    private final ConfigModel model = new ConfigModel();
    private final ConfigEdits edits = new ConfigEdits();
    /**
     * Keyed by the ConfigValue instance, not by equality, so each value keeps one Control across
     * rebuilds and any control state survives the list being rebuilt.
     */
    private final Map<ConfigValue<?>, ConfigWidgets.Control> controls =
            new IdentityHashMap<>();

    /** Selected page index per category id. */
    private final Map<String, Integer> pageOf = new HashMap<>();
    /**
     * Match text per entry (see {@link ConfigModel#searchText}), built once up front so
     * per-keystroke filtering only does lookups.
     */
    private final Map<ConfigModel.Entry, String> searchIndex = new IdentityHashMap<>();

    /**
     * Index into model.categories; current() clamps it before use.
     */
    private int category;
    /**
     * Pixel offsets of the tab column and of the list; renderTabs() clamps tabScroll, and every
     * place that changes contentScroll clamps it to 0..contentHeight-listH.
     */
    private double tabScroll;
    private double contentScroll;
    /**
     * Set when a click lands on the list scroller strip; mouseDragged then moves the list with the
     * pointer until mouseReleased clears it.
     */
    private boolean draggingScroller;

    /**
     * Recreated on every init(); the previous text is copied into the new box.
     */
    private EditBox search;
    /**
     * At most one floating text editor, paired with editorEntry; it is added with addWidget, so
     * the screen draws it itself above the list.
     */
    private @Nullable EditBox editor;
    private ConfigModel.@Nullable Entry editorEntry;
    private ConfigWidgets.@Nullable Popup popup;
    /**
     * Control that accepted the last press and now gets drag and release events; activeX and
     * activeW keep the column it was drawn in at click time.
     */
    private ConfigWidgets.@Nullable Control active;
    private int activeX;
    private int activeW;

    private Button undoButton;
    private Button resetButton;
    /** Blowgun-puff feedback on tab switches: ticks left and which tab it sits on. */
    private int puffTicks;
    /**
     * -1 means no tab has been switched to yet.
     */
    private int puffTab = -1;
    /** Ticks since the screen opened; drives the dart preview animation. */
    private int ticks;
    /**
     * Set when the editor's text is rejected on commit, so the editor draws its text in the error
     * colour.
     */
    private boolean editorBad;

    // — layout, computed in init (list bounds in rebuild) —
    private int px, py, pw, ph;
    /**
     * Tab column bounds.
     */
    private int tabsX, tabsY, tabsW, tabsH;
    /**
     * Content pane bounds, to the right of the tabs.
     */
    private int paneX, paneY, paneW, paneH;
    /**
     * Height of the page-chip rows; 0 in search mode or on single-page categories.
     */
    private int chipsH;
    /**
     * List area: the pane minus the chip rows above it.
     */
    private int listY, listH;

    /**
     * One laid-out line of the list. A non-null section marks a foldable section header, a
     * non-null entry a setting row, and otherwise a plain header or note that jumps to
     * jumpCategory and jumpPage when jumpCategory is 0 or more. y is relative to the list top
     * before scrolling.
     */
    private record Row(int y, int h, ConfigModel.@Nullable Entry entry,
            @Nullable Component header, int jumpCategory, int jumpPage,
            @Nullable String section, int count, int changed) {
        /**
         * Shorthand for non-section rows: no fold key and zero counts.
         */
        Row(int y, int h, ConfigModel.@Nullable Entry entry,
                @Nullable Component header, int jumpCategory, int jumpPage) {
            this(y, h, entry, header, jumpCategory, jumpPage, null, 0, 0);
        }
    }

    /** Collapsed-section keys ("category/page/section"); static, so they survive reopening. */
    private static final Set<String> FOLDED = new HashSet<>();
    /**
     * The "Changed only" toggle: shows only entries that differ from their default. Applies on
     * top of the search text; static, so it survives reopening the screen like the section folds.
     */
    private static boolean changedOnly;
    /**
     * Rows in ascending y order, replaced by each rebuild().
     */
    private List<Row> rows = new ArrayList<>();
    /**
     * Total pixel height of rows plus any dart preview; the scroll range is this minus listH.
     */
    private int contentHeight;
    /** Dart shown in the current page's preview panel, if the page has one. */
    private @Nullable DartType previewDart;
    /** "Changed only" checkbox bounds, recomputed with the layout (hit-testing reuses them). */
    private int changedX, changedW;
    /** Edit version last seen in {@link #tick}; the page rebuilds when any edit lands (undo included). */
    private int seenVersion;

    /**
     * Indexes each entry's match text before the main page below is added, so the injected Absurd
     * Darts entry has no index text; matches() falls back to "" for it, and it can appear only
     * when no search words are typed.
     */
    public FwipConfigScreen(@Nullable Screen parent) {
        super(Component.translatable("fwip.config.title"));
        this.parent = parent;
        for (ConfigModel.Category c : model.categories)
            for (ConfigModel.Page p : c.pages.values())
                for (ConfigModel.Entry e : p.entries) searchIndex.put(e, ConfigModel.searchText(c, p, e));
        // The "absurd" category gets a leading main page holding the Absurd Darts switch.
        for (ConfigModel.Category c : model.categories) {
            // Only the category with id "absurd" gets the extra page.
            if (!c.id.equals("absurd")) continue;
            // The main page uses the empty id; rebuild() shows only the category label for empty
            // page ids, and foldKey leaves that part blank.
            ConfigModel.Page main = new ConfigModel.Page("", null);
            main.entries.add(new ConfigModel.Entry(CoreValues.General.ABSURD_DARTS,
                    ConfigModel.Side.SERVER, "absurd", ""));
            // The map is rebuilt so the main page comes first; putIfAbsent keeps the main page if
            // "" was already a key, and the other pages follow in their existing iteration order.
            Map<String, ConfigModel.Page> ordered = new LinkedHashMap<>();
            ordered.put("", main);
            c.pages.forEach(ordered::putIfAbsent);
            c.pages.clear();
            c.pages.putAll(ordered);
        }
    }

    // — ConfigWidgets.Host — ------------------------------------------------------------------

    @Override public Font font() { return font; }
    @Override public ConfigEdits edits() { return edits; }

    /**
     * Shared UI click sound for every interaction, skipped when the menu-sounds client setting is
     * off.
     */
    @Override
    public void click() {
        if (ClientValues.Audio.MENU_SOUNDS.on())
            minecraft.getSoundManager().play(SimpleSoundInstance
                    .forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.6F));
    }

    /**
     * Commits any open editor first; a new box is then made at the given bounds, starting with all
     * of its text selected (cursor at the end, highlight from 0) so typing replaces the old value.
     */
    @Override
    public void openEditor(ConfigModel.Entry entry, int x, int y, int w, int h, String initial) {
        closeEditor(true);
        EditBox box = new EditBox(font, x, y, w, h, entry.label());
        box.setMaxLength(1024);
        box.setValue(initial);
        box.setBordered(true);
        editor = box;
        editorEntry = entry;
        editorBad = false;
        // Added as a plain widget rather than a renderable one, so super.extractRenderState does
        // not draw it behind the list.
        addWidget(box); // receives input; drawn in extractRenderState
        setFocused(box);
        box.setFocused(true);
        box.moveCursorToEnd(false);
        box.setHighlightPos(0);
    }

    /**
     * Commits any editor, then swaps the old popup's edit boxes out of the widget list and the new
     * one's in, so only the open popup's boxes receive input.
     */
    @Override
    public void openPopup(ConfigWidgets.Popup p) {
        closeEditor(true);
        if (popup != null) for (EditBox b : popup.boxes()) removeWidget(b);
        popup = p;
        for (EditBox b : p.boxes()) addWidget(b);
    }

    private void closePopup() {
        if (popup == null) return;
        for (EditBox b : popup.boxes()) removeWidget(b);
        popup = null;
    }

    /**
     * commit=false drops the typed text, as Escape does. When the typed text is rejected, the
     * editor stays open with editorBad set, and callers check whether editor is still non-null to
     * tell.
     */
    private void closeEditor(boolean commit) {
        if (editor == null) return;
        if (commit && !ConfigWidgets.commitTyped(this, editorEntry, editor.getValue())) {
            editorBad = true; // leave it open so the problem can be seen and fixed
            return;
        }
        removeWidget(editor);
        editor = null;
        editorEntry = null;
    }

    // — lifecycle —

    @Override
    protected void init() {
        pw = Math.min(width - 12, 480);
        ph = height - 12;
        px = (width - pw) / 2;
        py = 6;

        // A quarter of the panel plus 6, capped at 118: with pw=480, pw/4+6=126 becomes 118.
        tabsW = Math.min(118, pw / 4 + 6);
        tabsX = px + 10;
        tabsY = py + 42;
        // Leaves 42px above for the title and search row and 44px below for the status line and
        // buttons.
        tabsH = ph - 42 - 44;
        paneX = tabsX + tabsW + 6;
        paneY = tabsY;
        paneW = px + pw - 10 - paneX;
        paneH = tabsH;

        // search is still null on the first init().
        String previous = search == null ? "" : search.getValue();
        // "Changed only" checkbox, right-aligned in the pane.
        changedW = font.width(Component.translatable("fwip.config.changed_only")) + 12;
        changedX = paneX + paneW - changedW;
        // The search box sits to the left of the checkbox so the two never overlap.
        search = new EditBox(font, paneX + 14, py + 22, paneW - 14 - changedW - 4, 14,
                Component.translatable("fwip.config.search"));
        search.setHint(Component.translatable("fwip.config.search.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        search.setValue(previous);
        // setValue also goes through this responder, so clearing the box elsewhere also rebuilds
        // the list and resets the scroll.
        search.setResponder(s -> { contentScroll = 0; rebuild(); });
        addRenderableWidget(search);

        // Bottom button row: Credits on the left; Done, Undo and Reset packed leftward from the
        // right edge with 4px gaps, so Reset starts at right-258.
        int by = py + ph - 26;
        addRenderableWidget(Button.builder(
                Component.translatable("fwip.config.credits"), b -> {
                    // Saves before switching away, since the credits screen replaces this one and
                    // later returns to it.
                    edits.save();
                    minecraft.gui.setScreen(new CreditsScreen(this));
                }).bounds(px + 10, by, 70, 20).build());
        int right = px + pw - 10;
        addRenderableWidget(Button.builder(
                Component.translatable("gui.done"), b -> onClose())
                .bounds(right - 80, by, 80, 20).build());
        undoButton = addRenderableWidget(Button.builder(
                Component.translatable("fwip.config.undo"), b -> { edits.undo(); click(); })
                .bounds(right - 80 - 4 - 70, by, 70, 20).build());
        resetButton = addRenderableWidget(Button.builder(
                Component.translatable("fwip.config.reset_category"), b -> {
                    // Resets every entry of the category at index category, including pages other
                    // than the one shown.
                    ConfigModel.Category c = model.categories.get(category);
                    edits.resetAll(c.all());
                    click();
                }).bounds(right - 80 - 4 - 70 - 4 - 100, by, 100, 20).build());

        // Fills rows and sets the list bounds, which depend on the chip height.
        rebuild();
    }

    @Override
    public void tick() {
        // ticks drives the preview animation; puffTicks counts the tab puff down to 0.
        ticks++;
        if (puffTicks > 0) puffTicks--;
        undoButton.active = edits.canUndo();
        // Reset is disabled while the search view replaces the category page.
        resetButton.active = !searching() && !model.categories.isEmpty();
        // Rebuild when an edit lands, but only while no control, editor or popup is in use,
        // so open interactions are not torn down.
        if (edits.version() != seenVersion && active == null && editor == null && popup == null) {
            // Recording the version first means each batch of edits causes exactly one rebuild.
            seenVersion = edits.version();
            rebuild();
        }
    }

    @Override
    public void onClose() {
        // Commits the editor's text before saving; if the text is rejected, it is left uncommitted
        // and the screen still closes.
        closeEditor(true);
        edits.save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // Also saves when the screen is left some other way than onClose; after onClose this is a
        // second save.
        edits.save();
    }

    // — data —

    private boolean searching() {
        // Search mode is on when "Changed only" is set or the box holds non-blank text; search is
        // null before the first init().
        return changedOnly || (search != null && !search.getValue().isBlank());
    }

    /**
     * The current search text split into its whitespace-separated terms, lowercased — every
     * term has to appear somewhere in the entry's match text.
     */
    private String[] searchWords() {
        // Lowercased, trimmed and split on runs of whitespace, so "  Dart  Speed " gives ["dart",
        // "speed"] and blank text gives no terms.
        String s = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT).strip();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    private boolean matches(ConfigModel.Entry e, String[] words) {
        // The "Changed only" gate applies even with an empty search: no text means "everything
        // you have touched".
        if (changedOnly && ConfigEdits.isDefault(e.value())) return false;
        // With no terms, every entry that passed the changed gate matches.
        if (words.length == 0) return true;
        String text = searchIndex.getOrDefault(e, "");
        // Each term must appear in the match text; they are plain substring checks, so "spe"
        // matches "speed".
        for (String w : words) if (!text.contains(w)) return false;
        return true;
    }

    private static String foldKey(ConfigModel.Category c, ConfigModel.Page p, String section) {
        // Unique per category, page and section; the main page's empty id gives keys like
        // "absurd//name".
        return c.id + "/" + p.id + "/" + section;
    }

    private ConfigModel.Category current() {
        // Clamped so that a stale category index still picks a real category.
        return model.categories.get(Mth.clamp(category, 0, model.categories.size() - 1));
    }

    private int pageIndex(ConfigModel.Category c) {
        // Missing entries default to page 0; the clamp keeps a stored index valid if the page
        // count shrinks.
        return Mth.clamp(pageOf.getOrDefault(c.id, 0), 0, Math.max(0, c.pages.size() - 1));
    }

    /**
     * Lay out the search results OR the current page: section header rows and setting rows with
     * pixel positions, dart-preview panel first on pages that carry one. Search results get a
     * header per category page and an empty-results note when nothing matches.
     */
    private void rebuild() {
        rows = new ArrayList<>();
        previewDart = null;
        int y = 0;
        // With no categories there is nothing to list, and the list bounds keep their previous
        // values.
        if (model.categories.isEmpty()) { contentHeight = 0; return; }
        if (searching()) {
            // Page chips are hidden in search mode, so the list starts at the pane top.
            chipsH = 0;
            String[] words = searchWords();
            // Recomputed only in search mode; renderTabs reads it only while searching.
            tabMatches = new boolean[model.categories.size()];
            for (int ci = 0; ci < model.categories.size(); ci++) {
                ConfigModel.Category c = model.categories.get(ci);
                List<ConfigModel.Page> pages = c.pageList();
                for (int pi = 0; pi < pages.size(); pi++) {
                    ConfigModel.Page p = pages.get(pi);
                    // A page adds a header only before its first matching entry, so pages without
                    // matches add nothing.
                    boolean header = false;
                    for (ConfigModel.Entry e : p.entries) {
                        if (!matches(e, words)) continue;
                        tabMatches[ci] = true;
                        if (!header) {
                            MutableComponent h =
                                    ConfigModel.categoryLabel(c.id).copy();
                            // The main page, with an empty id, shows just the category name.
                            if (!p.id.isEmpty())
                                h.append(Component.literal(" › ")).append(
                                        ConfigModel.pageLabel(c, p));
                            // The header carries its category and page indexes, so a click on it
                            // jumps to that page.
                            rows.add(new Row(y, HEADER_H, null, h, ci, pi));
                            y += HEADER_H;
                            header = true;
                        }
                        rows.add(new Row(y, ROW_H, e, null, -1, -1));
                        y += ROW_H;
                    }
                }
            }
            // With "Changed only" on and no terms typed, the note says nothing has changed;
            // otherwise it says nothing matched.
            if (rows.isEmpty())
                rows.add(new Row(0, HEADER_H, null, Component.translatable(
                        changedOnly && words.length == 0
                                ? "fwip.config.changed_only.none" : "fwip.config.search.none"), -1, -1));
        } else {
            ConfigModel.Category c = current();
            // Measured before the list so listY can start below the chips.
            chipsH = chipRowsHeight(c);
            ConfigModel.Page p = c.pageList().get(pageIndex(c));
            if (p.dart != null) {
                previewDart = p.dart;
                // The dart preview takes the top of the list, and rows start below it.
                y += DartPreview.height(font, p.dart, paneW - 8);
            }
            List<ConfigModel.Entry> entries = p.entries;
            // Groups runs of consecutive entries that share a section name and counts the changed
            // ones; sections [a, a, "", b] give a group a of 2, an unheaded group of 1 and a group
            // b of 1.
            for (int i = 0; i < entries.size(); ) {
                String section = entries.get(i).section();
                int end = i, changed = 0;
                while (end < entries.size() && entries.get(end).section().equals(section)) {
                    if (!ConfigEdits.isDefault(entries.get(end).value())) changed++;
                    end++;
                }
                boolean folded = false;
                // Entries with an empty section get no header and cannot be folded.
                if (!section.isEmpty()) {
                    String key = foldKey(c, p, section);
                    folded = FOLDED.contains(key);
                    // The header records its fold key, the group size and the changed count, which
                    // renderSection shows.
                    rows.add(new Row(y, SECTION_H, null, ConfigModel.sectionLabel(section), -1, -1, key,
                            end - i, changed));
                    y += SECTION_H;
                }
                // A folded group keeps its header but drops its rows, so they take no height.
                if (!folded) for (int k = i; k < end; k++) { rows.add(new Row(y, ROW_H, entries.get(k), null, -1, -1)); y += ROW_H; }
                i = end;
            }
            // An empty page still gets a note row so the list is never blank.
            if (p.entries.isEmpty()) {
                rows.add(new Row(y, HEADER_H, null, Component.translatable(
                        "fwip.config.page.empty"), -1, -1));
                y += HEADER_H;
            }
        }
        contentHeight = y;
        listY = paneY + chipsH;
        listH = paneH - chipsH;
        // Keeps the old scroll where possible: with contentHeight 300 and listH 200, scroll is
        // clamped to 0..100.
        contentScroll = Mth.clamp(contentScroll, 0, Math.max(0, contentHeight - listH));
    }

    /**
     * Height of the page-chip rows above the list, plus a small gap; zero for categories with
     * a single page.
     */
    private int chipRowsHeight(ConfigModel.Category c) {
        // Single-page categories show no chips.
        if (c.pages.size() <= 1) return 0;
        // A measuring pass (g is null), plus a 4px gap below the chips.
        return layoutChips(c, null, 0, 0) + 4;
    }

    /**
     * The page-chip layout, drawn when {@code g} is non-null and measured otherwise: packs the
     * chips into wrapped rows and returns the total height. Dart chips show the dart's icon;
     * other pages a text label.
     */
    private int layoutChips(ConfigModel.Category c, @Nullable GuiGraphicsExtractor g, int mx, int my) {
        List<ConfigModel.Page> pages = c.pageList();
        // Dart chips are square 20px icons. Other chips are the label width plus 10, and rows are
        // 14px high except in dart groups and the "absurd" category. chipAt repeats this same
        // arithmetic.
        int x = paneX, y = paneY, rowH = c.dartGroup() || c.id.equals("absurd") ? 20 : 14;
        int selected = pageIndex(c);
        for (int i = 0; i < pages.size(); i++) {
            ConfigModel.Page p = pages.get(i);
            int w = p.dart != null ? 20 : font.width(ConfigModel.pageLabel(c, p)) + 10;
            // Wraps before a chip would pass the pane edge: with paneW 450 and text chips 200, 200
            // and 100 wide, the third (at x 404) wraps to a second row at y+16, giving a total of
            // 30.
            if (x + w > paneX + paneW) {
                x = paneX;
                y += rowH + 2;
            }
            if (g != null) {
                boolean sel = i == selected;
                boolean hover = ConfigWidgets.inside(mx, my, x, y, w, rowH);
                g.blitSprite(RenderPipelines.GUI_TEXTURED,
                        sel ? ConfigSprites.CHIP_SELECTED : ConfigSprites.CHIP, x, y, w, rowH,
                        !hover && !sel ? 0.85F : 1.0F);
                if (p.dart != null) {
                    DartPreview.icon(g, p.dart, x + 2, y + 2);
                } else {
                    g.text(font, ConfigModel.pageLabel(c, p), x + 5, y + (rowH - 8) / 2,
                            sel ? 0xFFFFE7A1 : 0xFFF2E8C9);
                }
                if (hover && p.dart != null)
                    g.setTooltipForNextFrame(font, ConfigModel.pageLabel(c, p), mx, my);
            }
            x += w + 2;
        }
        // Bottom of the last chip row, measured from the pane top.
        return y + rowH - paneY;
    }

    private int chipAt(ConfigModel.Category c, double mx, double my) {
        // Must match layoutChips' wrapping so clicks land on the drawn chips; the gaps between
        // chips return -1.
        List<ConfigModel.Page> pages = c.pageList();
        int x = paneX, y = paneY, rowH = c.dartGroup() || c.id.equals("absurd") ? 20 : 14;
        for (int i = 0; i < pages.size(); i++) {
            ConfigModel.Page p = pages.get(i);
            int w = p.dart != null ? 20 : font.width(ConfigModel.pageLabel(c, p)) + 10;
            if (x + w > paneX + paneW) { x = paneX; y += rowH + 2; }
            if (ConfigWidgets.inside(mx, my, x, y, w, rowH)) return i;
            x += w + 2;
        }
        return -1;
    }

    // — rendering —

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        // An open popup shields everything beneath it from hover effects and tooltips.
        int hmx = popup != null ? -1000 : mx, hmy = popup != null ? -1000 : my;

        g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.PANEL, px, py, pw, ph);
        g.centeredText(font, title, px + pw / 2, py + 8, 0xFFFFE7A1);

        // Search icon + the "Changed only" checkbox at the pane's top-right.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.SEARCH, paneX, py + 24, 10, 10);
        boolean chHover = ConfigWidgets.inside(hmx, hmy, changedX, py + 22, changedW, 14);
        g.blitSprite(RenderPipelines.GUI_TEXTURED,
                changedOnly ? ConfigSprites.CHIP_SELECTED : ConfigSprites.CHIP, changedX, py + 22, changedW, 14,
                chHover || changedOnly ? 1.0F : 0.85F);
        g.text(font, Component.translatable("fwip.config.changed_only"),
                changedX + 6, py + 25,
                changedOnly ? 0xFFFFE7A1 : 0xFFF2E8C9);

        renderTabs(g, hmx, hmy);
        // Chips are drawn only when rebuild() gave them room.
        if (!searching() && chipsH > 0) layoutChips(current(), g, hmx, hmy);
        renderList(g, hmx, hmy, a);
        renderStatus(g);

        // Draws the renderable widgets: the search box and the buttons. The editor is drawn below,
        // so it sits on top of the list.
        super.extractRenderState(g, hmx, hmy, a); // buttons

        if (editor != null) {
            editor.setTextColor(editorBad ? 0xFFFF7A6B : 0xFFE0E0E0);
            editor.extractRenderState(g, mx, my, a);
        }
        // Popups draw on their own stratum above the rest of the screen, behind a dimming fill.
        if (popup != null) {
            // The popup starts a new stratum so it and its dimming fill cover everything drawn so
            // far.
            g.nextStratum();
            g.fill(0, 0, width, height, 0x60000000);
            popup.render(this, g, mx, my, width, height);
            for (EditBox b : popup.boxes()) if (b.visible) b.extractRenderState(g, mx, my, a);
        } else {
            // Tooltips are suppressed while a popup is open.
            tooltips(g, mx, my);
        }
    }

    private void renderTabs(GuiGraphicsExtractor g, int mx, int my) {
        int total = model.categories.size() * TAB_H;
        // Clamped here because mouseScrolled changes tabScroll without a bound.
        tabScroll = Mth.clamp(tabScroll, 0, Math.max(0, total - tabsH));
        g.enableScissor(tabsX, tabsY, tabsX + tabsW, tabsY + tabsH);
        boolean searching = searching();
        for (int i = 0; i < model.categories.size(); i++) {
            ConfigModel.Category c = model.categories.get(i);
            int y = tabsY + i * TAB_H - (int) tabScroll;
            // Skips tabs fully outside the scissor area.
            if (y + TAB_H < tabsY || y > tabsY + tabsH) continue;
            // No tab looks selected in search mode; tabs with no matches are drawn dimmed instead.
            boolean sel = i == category && !searching;
            // The extra column check stops a partly hidden tab from hovering outside the visible
            // area.
            boolean hover = ConfigWidgets.inside(mx, my, tabsX, y, tabsW, TAB_H - 1) && my >= tabsY && my < tabsY + tabsH;
            // Unselected tabs are inset by two pixels.
            g.blitSprite(RenderPipelines.GUI_TEXTURED,
                    sel ? ConfigSprites.TAB_SELECTED : hover ? ConfigSprites.TAB_HOVER : ConfigSprites.TAB,
                    tabsX + (sel ? 0 : 2), y, tabsW - (sel ? 0 : 2), TAB_H - 1);
            int color = sel ? 0xFFFFE7A1 : searching && !hasMatch(i) ? 0xFF6E6858 : 0xFFF2E8C9;
            ConfigWidgets.fitted(g, font, ConfigModel.categoryLabel(c.id), tabsX + 12, y + 4, tabsW - 16, color);
            // The blowgun-puff frame if this tab was just switched to.
            if (i == puffTab && puffTicks > 0) {
                // Maps the 8 puff ticks onto 4 frames, two ticks each: ticks 8 and 7 give frame 0,
                // and ticks 2 and 1 give frame 3.
                int frame = Mth.clamp((8 - puffTicks) / 2, 0, 3);
                g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.PUFF[frame],
                        tabsX + tabsW - 18, y - 1, 16, 16);
            }
        }
        g.disableScissor();
        // The scrollbar shows only when the tabs overflow the column.
        if (total > tabsH) scroller(g, tabsX + tabsW - 2, tabsY, tabsH, tabScroll, total);
    }

    /** Which categories hold any match for the current search (for tab dimming). */
    private boolean hasMatch(int categoryIndex) {
        // Bounds check because tabMatches is empty until the first search rebuild.
        return categoryIndex < tabMatches.length && tabMatches[categoryIndex];
    }

    private boolean[] tabMatches = new boolean[0];

    private void renderList(GuiGraphicsExtractor g, int mx, int my, float a) {
        int top = listY, bottom = listY + listH;
        g.enableScissor(paneX, top, paneX + paneW, bottom);
        int scroll = (int) contentScroll;

        // Offset by the same scroll as the rows, so the preview moves with them; ticks + a gives a
        // smooth animation time.
        if (previewDart != null)
            DartPreview.render(g, font, previewDart, paneX, top - scroll + 2, paneW - 8, ticks + a,
                    ClientValues.Menu.PREVIEW_SPIN.on());

        // Outside the list's vertical band, rows get off-screen mouse coordinates, so rows clipped
        // by the scissor do not hover.
        boolean mouseIn = my >= top && my < bottom;
        for (Row r : rows) {
            int y = top + r.y() - scroll;
            if (y + r.h() < top || y > bottom) continue;
            if (r.section() != null) {
                renderSection(g, r, y, mouseIn ? mx : -1000, mouseIn ? my : -1000);
                continue;
            }
            if (r.header() != null) {
                // Only headers with a jump target react to hover.
                boolean hover = mouseIn && r.jumpCategory() >= 0
                        && ConfigWidgets.inside(mx, my, paneX, y, paneW - 8, r.h());
                g.text(font, r.header(), paneX + 2, y + 3, hover ? 0xFFFFFFFF : 0xFFE8C66A);
                g.horizontalLine(paneX + 2, paneX + paneW - 10, y + r.h() - 2, 0x40E8C66A);
                continue;
            }
            renderRow(g, r.entry(), y, mouseIn ? mx : -1000, mouseIn ? my : -1000);
        }
        g.disableScissor();
        // The list scrollbar shows only when the content overflows.
        if (contentHeight > listH)
            scroller(g, paneX + paneW - 4, top, listH, contentScroll, contentHeight);
    }

    private void renderSection(GuiGraphicsExtractor g, Row r, int y, int mx, int my) {
        int w = paneW - 8;
        boolean hover = ConfigWidgets.inside(mx, my, paneX, y, w, r.h() - 1);
        if (hover) g.fill(paneX, y + 1, paneX + w, y + r.h() - 1, 0x1EFFE7A1);
        // Reads the fold state live, so the arrow matches FOLDED even before the next rebuild.
        boolean folded = FOLDED.contains(r.section());
        // Fold state: right-pointing arrow collapsed, down-pointing when expanded.
        if (folded) g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.ARROW_RIGHT,
                paneX + 3, y + 4, 4, 7);
        else g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.ARROW_DOWN,
                paneX + 2, y + 6, 7, 4);
        int color = hover ? 0xFFFFFFFF : 0xFFE8C66A;
        g.text(font, r.header(), paneX + 12, y + 4, color);
        // Entry count (and changed count) after the label, then a rule to the row's end.
        int x = paneX + 12 + font.width(r.header()) + 5;
        // The count turns into "count, changed" wording and a highlight colour once any entry in
        // the group differs from its default.
        Component count = r.changed() > 0
                ? Component.translatable("fwip.config.section.count_changed",
                        r.count(), r.changed())
                : Component.translatable("fwip.config.section.count", r.count());
        g.text(font, count, x, y + 4, r.changed() > 0 ? 0xFFD9A441 : 0xFF9C9480);
        x += font.width(count) + 5;
        // The rule is drawn only when there is room left after the count.
        if (x < paneX + w - 2) g.horizontalLine(x, paneX + w - 2, y + 8, 0x40E8C66A);
    }

    /** Fold/unfold a section; shift+click folds or unfolds every section on the page. */
    private void toggleFold(Row r, boolean all) {
        String key = r.section();
        if (key == null) return;
        // With shift held, the clicked section's state sets the direction for every section on the
        // page: shift-clicking a folded one unfolds them all.
        boolean fold = !FOLDED.contains(key);
        if (all) {
            for (Row o : rows) {
                if (o.section() == null) continue;
                if (fold) FOLDED.add(o.section()); else FOLDED.remove(o.section());
            }
        } else if (fold) {
            FOLDED.add(key);
        } else {
            FOLDED.remove(key);
        }
        // Rebuilds at once so the section rows appear or vanish right away.
        click();
        rebuild();
    }

    private void renderRow(GuiGraphicsExtractor g, ConfigModel.Entry e, int y, int mx, int my) {
        int w = paneW - 8;
        boolean hover = ConfigWidgets.inside(mx, my, paneX, y, w, ROW_H - 2);
        if (hover) g.fill(paneX, y, paneX + w, y + ROW_H - 2, 0x22FFE7A1);

        boolean locked = ConfigEdits.locked(e);

        // Control on the right, label column to its left.
        int controlW = Math.min(132, w / 2 - 4);
        int cx = paneX + w - 16 - controlW;
        int labelW = cx - paneX - 8;
        // Label, then the lock and restart icons right behind the label's own width.
        int lx = paneX + 4;
        // Only the space the icons need is taken from the label.
        int icons = 0;
        if (locked) icons += 11;
        if (e.value().needsRestart() || e.side() == ConfigModel.Side.STARTUP) icons += 11;
        ConfigWidgets.fitted(g, font, e.label(), lx, y + 3, labelW - icons, locked ? 0xFF9C9480 : 0xFFF2E8C9);
        // Icons follow the drawn label, capped at the width the label was fitted to.
        int ix = lx + Math.min(font.width(e.label()), labelW - icons) + 3;
        if (locked) { g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.LOCK, ix, y + 2, 8, 10); ix += 11; }
        if (e.value().needsRestart() || e.side() == ConfigModel.Side.STARTUP)
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.RESTART, ix, y + 2, 9, 9);
        Component def = Component.translatable("fwip.config.default",
                        defaultText(e.value()))
                .withStyle(ChatFormatting.ITALIC);
        // The default value line sits under the label at y+13.
        ConfigWidgets.fitted(g, font, def, lx, y + 13, labelW, 0xFF9C9480);

        // Control; locked rows render it inactive.
        ConfigWidgets.Control c = control(e);
        // The last argument renders the control inactive on locked rows.
        c.render(this, g, cx, y + 2, controlW, 20, mx, my, !locked);

        // Per-field reset — hidden while locked or at default.
        boolean isDefault = ConfigEdits.isDefault(e.value());
        // The reset button shows only for changed, unlocked entries; mouseClicked and tooltips use
        // the same square.
        if (!isDefault && !locked) {
            boolean rh = ConfigWidgets.inside(mx, my, paneX + w - 13, y + 6, 12, 12);
            g.blitSprite(RenderPipelines.GUI_TEXTURED,
                    rh ? ConfigSprites.RESET_HOVER : ConfigSprites.RESET, paneX + w - 13, y + 6, 12, 12);
        }
    }

    private static Component defaultText(ConfigValue<?> v) {
        // List defaults are joined with ", ", and an empty list gets its own message.
        if (v instanceof ConfigValue.StrList) {
            List<?> l = (List<?>) v.defaultValue();
            return l.isEmpty() ? Component.translatable("fwip.config.list.empty")
                    : Component.literal(String.join(", ", l.stream().map(String::valueOf).toList()));
        }
        return ConfigWidgets.valueText(v, v.defaultValue());
    }

    private ConfigWidgets.Control control(ConfigModel.Entry e) {
        // Made lazily the first time the value is drawn or clicked, then reused.
        return controls.computeIfAbsent(e.value(), v -> ConfigWidgets.Control.of(e));
    }

    private void scroller(GuiGraphicsExtractor g, int x, int y, int h, double scroll, int total) {
        // Bar length is h*h/total, at least 12: h=200 and total=400 give 100; scroll 100 of a 200
        // range puts it 50px down.
        int bar = Math.max(12, h * h / Math.max(1, total));
        int by = y + (int) ((h - bar) * (scroll / Math.max(1, total - h)));
        g.fill(x, y, x + 3, y + h, 0x30000000);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.SCROLLER, x, by, 3, bar);
    }

    private void renderStatus(GuiGraphicsExtractor g) {
        Component note = null;
        boolean serverInView = false;
        // Only rows present count, so entries in folded sections do not trigger the server notes.
        for (Row r : rows) if (r.entry() != null && r.entry().side() == ConfigModel.Side.SERVER) { serverInView = true; break; }
        // One note at most, in priority order: restart needed, server values locked for a
        // non-operator in a world, then server values editable only as defaults outside a world.
        if (edits.restartNeeded())
            note = Component.translatable("fwip.config.status.restart");
        else if (serverInView && ConfigEdits.inWorld() && !ConfigEdits.isOperator())
            note = Component.translatable("fwip.config.status.locked");
        else if (serverInView && !ConfigEdits.inWorld())
            note = Component.translatable("fwip.config.status.defaults");
        if (note != null)
            ConfigWidgets.fitted(g, font, note, paneX + 2, py + ph - 38, Math.max(0, paneW - 4), 0xFFBFB38F);
    }

    /** Tooltips for the "Changed only" checkbox, section headers, row labels and reset buttons. */
    private void tooltips(GuiGraphicsExtractor g, int mx, int my) {
        // The checkbox tooltip is checked first because it sits outside the list area.
        if (ConfigWidgets.inside(mx, my, changedX, py + 22, changedW, 14)) {
            g.setTooltipForNextFrame(font.split(Component.translatable(
                    "fwip.config.changed_only.tooltip"), 220), mx, my);
            return;
        }
        if (my < listY || my >= listY + listH || mx < paneX || mx >= paneX + paneW) return;
        int scroll = (int) contentScroll;
        for (Row r : rows) {
            int y = listY + r.y() - scroll;
            if (r.section() != null) {
                // A section header's tooltip covers its whole row.
                if (my >= y && my < y + r.h()) {
                    g.setTooltipForNextFrame(
                            font.split(Component.translatable(
                                    "fwip.config.section.tooltip"), 220), mx, my);
                    return;
                }
                continue;
            }
            if (r.entry() == null) continue;
            int w = paneW - 8;
            // Repeats renderRow's geometry so the label tooltip area ends 4px before the control.
            int controlW = Math.min(132, w / 2 - 4);
            int cx = paneX + w - 16 - controlW;
            if (ConfigWidgets.inside(mx, my, paneX, y, cx - paneX - 4, ROW_H - 2)) {
                g.setTooltipForNextFrame(tooltipLines(r.entry()), mx, my);
                return;
            }
            // Reset tooltip only where renderRow draws the reset button for a non-default value.
            if (!ConfigEdits.isDefault(r.entry().value()) && ConfigWidgets.inside(mx, my, paneX + w - 13, y + 6, 12, 12)) {
                g.setTooltipForNextFrame(font, Component.translatable("fwip.config.reset"), mx, my);
                return;
            }
        }
    }

    private List<FormattedCharSequence> tooltipLines(ConfigModel.Entry e) {
        List<FormattedCharSequence> out = new ArrayList<>();
        int w = 240;
        ConfigValue<?> v = e.value();
        // Order: yellow label, wrapped description, range, default, ticks note, restart note, side
        // note, then the raw key.
        out.add(e.label().copy().withStyle(ChatFormatting.YELLOW).getVisualOrderText());
        Component tip = ConfigModel.tooltip(v);
        if (tip != null) out.addAll(font.split(tip, w));
        out.add(Component.translatable("fwip.config.tooltip.range", rangeText(v))
                .withStyle(ChatFormatting.GRAY).getVisualOrderText());
        out.add(Component.translatable("fwip.config.tooltip.default", defaultText(v))
                .withStyle(ChatFormatting.GRAY).getVisualOrderText());
        if (v instanceof ConfigValue.Int i && i.unit() == ConfigValue.Unit.TICKS)
            out.add(Component.translatable("fwip.config.tooltip.ticks")
                    .withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
        if (v.needsRestart() || e.side() == ConfigModel.Side.STARTUP)
            out.add(Component.translatable("fwip.config.tooltip.restart")
                    .withStyle(ChatFormatting.GOLD).getVisualOrderText());
        // Server entries say locked, live in the world, or defaults outside a world; client and
        // startup entries each have a fixed message.
        String side = switch (e.side()) {
            case SERVER -> ConfigEdits.locked(e) ? "fwip.config.tooltip.locked"
                    : ConfigEdits.inWorld() ? "fwip.config.tooltip.server" : "fwip.config.tooltip.defaults";
            case CLIENT -> "fwip.config.tooltip.client";
            case STARTUP -> "fwip.config.tooltip.startup";
        };
        out.addAll(font.split(Component.translatable(side).withStyle(
                ConfigEdits.locked(e) ? ChatFormatting.RED : ChatFormatting.DARK_AQUA), w));
        out.add(Component.literal(v.key()).withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
        return out;
    }

    /** The range line, with numeric bounds formatted in the value's unit. */
    private static Component rangeText(ConfigValue<?> v) {
        // Ints and doubles print their bounds through the value's unit; the boolean argument is
        // true for ints and false for doubles. Other types use ConfigText.range.
        if (v instanceof ConfigValue.Int i)
            return Component.empty()
                    .append(ConfigWidgets.unit(i.unit(), i.min(), true)).append(" .. ")
                    .append(ConfigWidgets.unit(i.unit(), i.max(), true));
        if (v instanceof ConfigValue.Dbl d)
            return Component.empty()
                    .append(ConfigWidgets.unit(d.unit(), d.min(), false)).append(" .. ")
                    .append(ConfigWidgets.unit(d.unit(), d.max(), false));
        return ConfigText.range(v);
    }

    // — input —

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Handles layers in order: popup, editor, checkbox, standard widgets, tabs, list scroller,
        // chips, then rows. Each one that takes the click ends the handling.
        double mx = event.x(), my = event.y();

        // Modal layers swallow everything.
        if (popup != null) {
            for (EditBox b : popup.boxes())
                if (b.visible && b.isMouseOver(mx, my)) { setFocused(b); return b.mouseClicked(event, doubleClick); }
            // The popup reports false when the click should close it.
            if (!popup.click(this, mx, my, event.button())) closePopup();
            return true;
        }
        if (editor != null) {
            if (editor.isMouseOver(mx, my)) return editor.mouseClicked(event, doubleClick);
            closeEditor(true);
            // A rejected commit keeps the editor and swallows the click; a good one lets the click
            // go through.
            if (editor != null) return true; // commit failed; stay open
            // fall through: the click still does whatever is underneath
        }

        if (ConfigWidgets.inside(mx, my, changedX, py + 22, changedW, 14)) {
            // Toggles the filter, returns to the top of the list and rebuilds.
            changedOnly = !changedOnly;
            contentScroll = 0;
            click();
            rebuild();
            return true;
        }

        // Buttons and the search box get the click before the custom areas.
        if (super.mouseClicked(event, doubleClick)) return true;

        // Tabs.
        if (ConfigWidgets.inside(mx, my, tabsX, tabsY, tabsW, tabsH)) {
            // The row under the pointer, counting the scroll: a 40px offset with tabScroll 10
            // gives 50/17 = tab 2.
            int i = (int) ((my - tabsY + tabScroll) / TAB_H);
            if (i >= 0 && i < model.categories.size()) selectCategory(i);
            return true;
        }

        // Content-pane scroller drag.
        if (contentHeight > listH && ConfigWidgets.inside(mx, my, paneX + paneW - 6, listY, 6, listH)) {
            draggingScroller = true;
            scrollTo(my);
            return true;
        }

        // Page chips.
        if (!searching() && chipsH > 0 && ConfigWidgets.inside(mx, my, paneX, paneY, paneW, chipsH)) {
            // Stores the clicked page for this category and returns to the top of the list; clicks
            // in the gaps between chips are still consumed.
            int i = chipAt(current(), mx, my);
            if (i >= 0) {
                pageOf.put(current().id, i);
                contentScroll = 0;
                click();
                rebuild();
            }
            return true;
        }

        // Rows.
        if (ConfigWidgets.inside(mx, my, paneX, listY, paneW, listH)) {
            int scroll = (int) contentScroll;
            for (Row r : rows) {
                int y = listY + r.y() - scroll;
                // Picks the row whose band contains the pointer.
                if (my < y || my >= y + r.h()) continue;
                // Section headers fold on click; shift folds or unfolds all of them.
                if (r.section() != null) { toggleFold(r, minecraft.hasShiftDown()); return true; }
                if (r.entry() == null) {
                    if (r.jumpCategory() >= 0) {
                        // Jumping leaves search mode: clearing the box also runs the responder's
                        // rebuild, and then the target category and page are set and rebuilt.
                        changedOnly = false;
                        search.setValue("");
                        category = r.jumpCategory();
                        pageOf.put(current().id, r.jumpPage());
                        contentScroll = 0;
                        click();
                        rebuild();
                    }
                    return true;
                }
                ConfigModel.Entry e = r.entry();
                // Locked rows swallow clicks without editing.
                if (ConfigEdits.locked(e)) return true;
                int w = paneW - 8;
                // Per-field reset button wins over the control beneath it.
                if (!ConfigEdits.isDefault(e.value()) && ConfigWidgets.inside(mx, my, paneX + w - 13, y + 6, 12, 12)) {
                    // The reset square is tested before the control so it wins where they overlap.
                    edits.reset(e);
                    click();
                    return true;
                }
                int controlW = Math.min(132, w / 2 - 4);
                int cx = paneX + w - 16 - controlW;
                if (ConfigWidgets.inside(mx, my, cx, y + 2, controlW, 20)) {
                    ConfigWidgets.Control c = control(e);
                    // A control that takes the press becomes active, so later drags and the
                    // release go to it.
                    if (c.click(this, mx, my, cx, y + 2, controlW, 20, event.button(), doubleClick)) {
                        active = c;
                        activeX = cx;
                        activeW = controlW;
                        return true;
                    }
                }
                // Any other click on a row is consumed.
                return true;
            }
        }
        return false;
    }

    private void selectCategory(int i) {
        // Clearing the filter and the search text returns to the page view; setValue("") also
        // triggers the responder's rebuild.
        changedOnly = false; // selecting a tab leaves the filtered view
        if (searching()) search.setValue("");
        // Scrolls the tab column just enough to show the tab: tab 10 starts at 170, so with tabsH
        // 150 and scroll 0 the scroll becomes 37.
        int top = i * TAB_H;
        if (top < tabScroll) tabScroll = top;
        else if (top + TAB_H > tabScroll + tabsH) tabScroll = top + TAB_H - tabsH;
        // The puff, sound and scroll reset happen only on a real change; reselecting the current
        // tab just rebuilds.
        if (i != category) {
            category = i;
            contentScroll = 0;
            puffTab = i;
            if (ClientValues.Menu.TAB_PUFF.on()) {
                puffTicks = 8;
                if (ClientValues.Audio.MENU_SOUNDS.on())
                    minecraft.getSoundManager().play(SimpleSoundInstance
                            .forUI(FwipSounds.BLOWGUN_PUFF.get(), 1.3F, 0.35F));
            } else {
                click(); // plain click sound when the puff is turned off
            }
        }
        rebuild();
    }

    /** Test hook: select a category (and optionally one of its pages) by id. */
    public void selectForTest(String categoryId, @Nullable String pageId) {
        for (int i = 0; i < model.categories.size(); i++) {
            ConfigModel.Category c = model.categories.get(i);
            if (!c.id.equals(categoryId)) continue;
            selectCategory(i);
            // An unknown pageId leaves the stored page unchanged.
            if (pageId != null) {
                List<ConfigModel.Page> pages = c.pageList();
                for (int p = 0; p < pages.size(); p++)
                    if (pages.get(p).id.equals(pageId)) pageOf.put(c.id, p);
                rebuild();
            }
            return;
        }
    }

    /** Test hook: type into the search box (responder clears the scroll and rebuilds). */
    public void searchForTest(String text) { search.setValue(text); }

    /** Test hook: the model's category ids, in tab order. */
    public List<String> categoryIdsForTest() {
        return model.categories.stream().map(c -> c.id).toList();
    }

    /** Test hook: the page ids of one category, in chip order. */
    public List<String> pageIdsForTest(String categoryId) {
        for (ConfigModel.Category c : model.categories)
            if (c.id.equals(categoryId))
                return c.pageList().stream().map(p -> p.id).toList();
        return List.of();
    }

    private void scrollTo(double my) {
        // Maps the pointer's place in the list to the same share of the scroll range: with listH
        // 200 and contentHeight 500, 50px down gives 0.25 × 300 = 75.
        double t = (my - listY) / Math.max(1, listH);
        contentScroll = Mth.clamp(t * (contentHeight - listH), 0, Math.max(0, contentHeight - listH));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drags go to the popup first, then the scroller, then the active control.
        if (popup != null) { popup.drag(this, event.x(), event.y()); return true; }
        if (draggingScroller) { scrollTo(event.y()); return true; }
        if (active != null) {
            active.drag(this, event.x(), activeX, activeW);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Clears drag state; active is dropped after its release, which lets tick() rebuild again.
        draggingScroller = false;
        if (popup != null) popup.release(this);
        if (active != null) {
            active.release(this);
            active = null;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // An open popup gets all scrolling.
        if (popup != null) return popup.scroll(mx, my, sy);
        // One notch moves the tabs by a tab height; renderTabs clamps the result.
        if (ConfigWidgets.inside(mx, my, tabsX, tabsY, tabsW, tabsH)) { tabScroll -= sy * TAB_H; return true; }
        if (ConfigWidgets.inside(mx, my, paneX, listY, paneW, listH)) {
            // Commits and closes the editor before scrolling moves its row away.
            closeEditor(true); // the row beneath may move; don't strand a floating box
            // 20px per notch, clamped to the content range.
            contentScroll = Mth.clamp(contentScroll - sy * 20, 0, Math.max(0, contentHeight - listH));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (popup != null) {
            // Escape closes the popup; otherwise the focused edit box, then the popup, gets the
            // key, and a false from the popup closes it.
            if (event.isEscape()) { closePopup(); return true; }
            for (EditBox b : popup.boxes()) if (b.isFocused() && b.keyPressed(event)) return true;
            if (!popup.key(this, event)) closePopup();
            return true;
        }
        if (editor != null) {
            // Escape drops the editor's text, and a confirmation key commits it, which keeps it
            // open if rejected. Other keys go to the box.
            if (event.isEscape()) { closeEditor(false); return true; }
            if (event.isConfirmation()) { closeEditor(true); return true; }
            return editor.keyPressed(event);
        }
        // Control with key code 29 runs undo, like the Undo button.
        if (event.hasControlDown() && event.key() == 29) {
            edits.undo();
            click();
            return true;
        }
        // Control with key code 9 moves focus to the search box.
        if (event.hasControlDown() && event.key() == 9) {
            // Focus the search box.
            setFocused(search);
            search.setFocused(true);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (popup != null) {
            // An open popup swallows every typed character, even when no box takes it.
            for (EditBox b : popup.boxes()) if (b.isFocused() && b.charTyped(event)) return true;
            return true;
        }
        if (editor != null) return editor.charTyped(event);
        return super.charTyped(event);
    }

}
