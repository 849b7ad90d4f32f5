/*
 * Holds the sprite identifiers that the config screen draws. Each one is built once, when the
 * class loads, by adding the prefix "config/" to a short name and passing it through Fwip.id. The
 * fields are package-private constants that other config screen classes read, and nothing here
 * holds changing state.
 */
package com.milelor.fwip.client.screen.config;

import com.milelor.fwip.Fwip;

import net.minecraft.resources.Identifier;

/** Sprite identifiers for the config screen, all under "config/". */
final class ConfigSprites {
    private ConfigSprites() {}

    /**
     * Every constant is built through this helper, so moving the whole sprite set to another
     * folder only needs the prefix changed here.
     */
    private static Identifier id(String name) {
        return Fwip.id("config/" + name);
    }

    static final Identifier PANEL = id("panel");
    static final Identifier TAB = id("tab");
    static final Identifier TAB_HOVER = id("tab_hover");
    static final Identifier TAB_SELECTED = id("tab_selected");
    static final Identifier CHIP = id("chip");
    static final Identifier CHIP_SELECTED = id("chip_selected");

    static final Identifier FIELD = id("field");
    static final Identifier FIELD_HOVER = id("field_hover");
    static final Identifier SLIDER = id("slider");
    static final Identifier SLIDER_HANDLE = id("slider_handle");
    static final Identifier SLIDER_HANDLE_HOVER = id("slider_handle_hover");

    static final Identifier TOGGLE_ON = id("toggle_on");
    static final Identifier TOGGLE_OFF = id("toggle_off");

    static final Identifier RESET = id("reset");
    static final Identifier RESET_HOVER = id("reset_hover");
    static final Identifier LOCK = id("lock");
    static final Identifier RESTART = id("restart");

    // Expanded / collapsed markers.
    static final Identifier ARROW_DOWN = id("arrow_down");
    static final Identifier ARROW_RIGHT = id("arrow_right");

    static final Identifier SEARCH = id("search");

    static final Identifier SCROLLER = id("scroller");

    // Frame drawn around each preview box.
    static final Identifier PREVIEW_FRAME = id("preview_frame");

    static final Identifier POPUP = id("popup");

    // Animation frames of the puff.
    static final Identifier[] PUFF = {
            id("puff_0"), id("puff_1"), id("puff_2"), id("puff_3")};

    static final Identifier BLOWGUN_ICON = id("blowgun_icon");
}
