/*
 * Builds the config screen's per-value controls and the popups they open. Control.of picks a
 * control from the ConfigValue subtype and, for numbers, from how wide the range is. The host
 * calls render every frame and forwards clicks, drags and releases. A popup opened through
 * Host.openPopup receives render, click, key, scroll, drag and release calls while its click keeps
 * returning true. Changes are written as text through host.edits().set, so typed, stepped, dragged
 * and picked values share one path. The static helpers at the end format numbers, units and enum
 * labels, and convert typed percent and seconds suffixes before committing.
 */
package com.milelor.fwip.client.screen.config;

import com.milelor.fwip.config.ConfigValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The config screen's controls — one per {@link ConfigValue} type — plus the floating popups
 * (dropdown, color picker, list editor) their click handlers open.
 *
 * <p>Every control draws itself at a passed-in rect with the given enabled state and handles
 * its own mouse input. Anything that needs to hover over the rest of the screen — dropdown
 * lists, the color picker, the list editor — is a {@link Popup}. Text colors are the fixed
 * constants below (text, dimmed, error); every surface is a sprite.
 */
final class ConfigWidgets {
    /**
     * Text colors for enabled, disabled and error text, passed straight to the text calls below.
     */
    static final int TEXT = -857911;
    static final int TEXT_DIM = -6515584;
    static final int TEXT_BAD = -34197;

    /**
     * The private constructor keeps this static holder from being instantiated.
     */
    private ConfigWidgets() {}

    /**
     * The widgets' side of the editor host contract: the font, the session edit set, the
     * shared click sound, and the two ways a control reaches outside its own row — opening an
     * inline text editor and opening a popup.
     */
    interface Host {
        Font font();
        ConfigEdits edits();
        /**
         * Controls call this after writing a change or opening a popup.
         */
        void click();
        /** Opens the inline text editor over the given rect. */
        void openEditor(ConfigModel.Entry entry, int x, int y, int w, int h, String seed);
        /** Shows a popup. */
        void openPopup(Popup popup);
    }

    /**
     * A value's control. Controls read the live value every frame; stateful interactions
     * (slider drag) keep their state on the control instance.
     */
    abstract static class Control {
        /**
         * The model entry this control edits. Its value() is read fresh on every render and click
         * rather than cached, so changes made elsewhere show at once.
         */
        final ConfigModel.Entry entry;

        Control(ConfigModel.Entry entry) {
            this.entry = entry;
        }

        /** Renders into the control rect. {@code enabled} is the live group/dependency state. */
        abstract void render(Host host, GuiGraphicsExtractor g,
            int x, int y, int width, int height, int mouseX, int mouseY, boolean enabled);

        /** Primary/secondary click, pre-checked against the rect. Returns whether consumed. */
        boolean click(Host host, double mouseX, double mouseY,
            int x, int y, int width, int height, int button, boolean doubleClick) {
            // By default a click is ignored and reported as not consumed.
            return false;
        }

        /** Continuous drag (slider). Clamps to the track rect. */
        void drag(Host host, double mouseX, int x, int width) {}

        /** Interaction end (slider commit). */
        void release(Host host) {}

        /** Builds the control for a value, by type. */
        static Control of(ConfigModel.Entry entry) {
            ConfigValue<?> value = entry.value();
            if (value instanceof ConfigValue.Bool) {
                return new Toggle(entry);
            }
            // The Int range is widened to long so extremes like Integer.MIN_VALUE to MAX_VALUE
            // cannot overflow. For example, 0..100 gives 100 and a Slider, while 0..100000 gives a
            // NumberField.
            if (value instanceof ConfigValue.Int i) {
                // Slide a real range, type anything else.
                return (long) i.max() - i.min() <= 2000L ? new Slider(entry) : new NumberField(entry);
            }
            if (value instanceof ConfigValue.Dbl d) {
                // Doubles use the tighter 1000 limit, so 0..1 slides and 0..5000 is typed.
                return d.max() - d.min() <= 1000 ? new Slider(entry) : new NumberField(entry);
            }
            if (value instanceof ConfigValue.Choice) {
                return new Dropdown(entry);
            }
            if (value instanceof ConfigValue.Color) {
                return new ColorSwatch(entry);
            }
            if (value instanceof ConfigValue.StrList) {
                return new ListButton(entry);
            }
            return new TextField(entry);
        }
    }

    /**
     * This is a half-open hit test: the left and top edges count as inside and the right and
     * bottom edges do not, so two rects that share an edge never both claim a pixel.
     */
    static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A sunken text-field backdrop (sprite). */
    static void field(GuiGraphicsExtractor g, int x, int y, int width, int height, boolean active) {
        // active selects the hover sprite; callers pass hover combined with the enabled state.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, active ? ConfigSprites.FIELD_HOVER : ConfigSprites.FIELD, x, y, width, height);
    }

    /** Draws text clipped to {@code maxWidth} with an ellipsis instead of running over. */
    static void fitted(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int maxWidth, int color) {
        String s = text.getString();
        // The ellipsis width is reserved before cutting. The clamp at 0 means a very narrow
        // maxWidth leaves only the ellipsis rather than asking for a negative width.
        if (font.width(s) > maxWidth) {
            s = font.plainSubstrByWidth(s, Math.max(0, maxWidth - font.width("…"))) + "…";
        }
        g.text(font, s, x, y, color);
    }

    static final class Toggle extends Control {
        Toggle(ConfigModel.Entry entry) {
            super(entry);
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g,
            int x, int y, int width, int height, int mouseX, int mouseY, boolean enabled) {
            // Boolean.TRUE.equals treats a null or non-Boolean value as off instead of throwing.
            boolean on = Boolean.TRUE.equals(entry.value().get());
            int ty = y + (height - 12) / 2;
            // The 24×12 switch sprite is centred vertically in the row and drawn at half alpha
            // when disabled.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, on ? ConfigSprites.TOGGLE_ON : ConfigSprites.TOGGLE_OFF,
                x, ty, 24, 12, enabled ? 1.0F : 0.5F);
            // The label sits 5px to the right of the 24px sprite, hence x + 29.
            g.text(host.font(), ConfigWidgets.valueText(entry.value()), x + 29, y + (height - 8) / 2,
                enabled ? TEXT : TEXT_DIM);
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY,
            int x, int y, int width, int height, int button, boolean doubleClick) {
            // Only the primary button toggles; other buttons return false so the press stays
            // unhandled.
            if (button != 0) {
                return false;
            }
            boolean on = Boolean.TRUE.equals(entry.value().get());
            // The flipped state is written as the string "true" or "false", the same text path
            // typed values take.
            host.edits().set(entry, String.valueOf(!on));
            host.click();
            return true;
        }
    }

    static final class Slider extends Control {
        /**
         * dragging is set by a primary press and cleared on release. pending holds the snapped
         * drag value, or NaN when nothing is pending, so render can show it before anything is
         * written.
         */
        private boolean dragging;
        private double pending = Double.NaN;

        Slider(ConfigModel.Entry entry) {
            super(entry);
        }

        private double min() {
            // Slider is only built for Int and Dbl values (see Control.of), so the Dbl cast in the
            // else branch holds.
            return entry.value() instanceof ConfigValue.Int i ? i.min() : ((ConfigValue.Dbl) entry.value()).min();
        }

        /** The type's hard limits — the bar's cap and the ceiling the comfortable cap clamps under. */
        private double hardMax() {
            return entry.value() instanceof ConfigValue.Int i ? i.max() : ((ConfigValue.Dbl) entry.value()).max();
        }

        private double max() {
            // Worked example: an Int with min 0, hard max 1000, default 10 and current 7. soft =
            // niceCeil(0 + max(40, 20)) = 50 and niceCeil(7) = 10, so the bar ends at min(1000,
            // max(50, 10)) = 50. With current 300 it ends at niceCeil(300) = 500.
            double hard = hardMax();
            double lo = min();
            // Ranges of 64 or less, such as 0..20, use the hard maximum unchanged.
            if (hard - lo <= 64) {
                return hard; // Narrow ranges span their whole honest range.
            }
            // Cap the bar at a comfortable multiple of the default, but never below the
            // current value, so a value outside that band stays reachable.
            Object d = entry.value().defaultValue();
            // The default is unboxed the same way current() unboxes the live value: as an Integer
            // for Int entries, otherwise as a Double.
            double def = d instanceof Integer i ? i : (Double) d;
            boolean integer = entry.value() instanceof ConfigValue.Int;
            // The floor of 20 (Int) or 2 (Dbl) keeps a default at or near min from shrinking the
            // bar to almost nothing.
            double soft = niceCeil(lo + Math.max(Math.abs(def - lo) * 4, integer ? 20 : 2));
            return Math.min(hard, Math.max(soft, niceCeil(current())));
        }

        /** Rounds up to 1·10ⁿ, 2·10ⁿ, 5·10ⁿ or 10·10ⁿ — a round step point near the target. */
        private static double niceCeil(double v) {
            // Non-positive targets round to 1, which also keeps log10 away from zero and negative
            // input.
            if (v <= 0) {
                return 1;
            }
            // p is the power of ten at or below v. For v = 37, p = 10, and the loop tries 10 and
            // 20, then returns 50.
            double p = Math.pow(10, Math.floor(Math.log10(v)));
            for (double m : new double[]{1, 2, 5, 10}) {
                // The 1e-9 slack lets a target a hair above a round point, such as 100.0000000001
                // from floating-point arithmetic, return 100 instead of 200.
                if (m * p >= v - 1e-9) {
                    return m * p;
                }
            }
            return 10 * p;
        }

        private double current() {
            Object v = entry.value().get();
            return v instanceof Integer i ? i : (Double) v;
        }

        private double step() {
            // Ints always step by one whole unit.
            if (entry.value() instanceof ConfigValue.Int) {
                return 1;
            }
            double range = max() - min();
            // Double steps follow the bar's span from max(), not the hard range: 0..5 steps 0.05
            // and 0..50 steps 0.5. The .0001 slack keeps a span like 1.00000001 in the finer band.
            return range <= 1.0001 ? 0.01 : range <= 10.0001 ? 0.05 : range <= 100.0001 ? 0.5 : 1.0;
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g,
            int x, int y, int width, int height, int mouseX, int mouseY, boolean enabled) {
            // While a drag is in progress, the unsaved pending value is shown instead of the
            // stored one.
            double value = Double.isNaN(pending) ? current() : pending;
            // t is the handle position from 0 to 1. An empty span (max == min) puts the handle at
            // the left end instead of dividing by zero.
            double t = max() > min() ? (value - min()) / (max() - min()) : 0.0;
            int ty = y + (height - 12) / 2;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.SLIDER, x, ty, width, 12, enabled ? 1.0F : 0.5F);
            // The 7px handle travels width − 7 so it never overhangs the right edge, and a value
            // beyond the bar's cap sits at the end.
            int hx = x + (int) Math.round(Mth.clamp(t, 0.0, 1.0) * (width - 7));
            boolean hover = enabled && (dragging || inside(mouseX, mouseY, x, ty, width, 12));
            g.blitSprite(RenderPipelines.GUI_TEXTURED, hover ? ConfigSprites.SLIDER_HANDLE_HOVER : ConfigSprites.SLIDER_HANDLE, hx, ty - 1, 7, 14);
            // Boxing as Integer matters here: valueText formats an Int value's unit only when the
            // raw object is an Integer, and would otherwise print the plain String.valueOf of a
            // Double.
            Object shown = entry.value() instanceof ConfigValue.Int ? (Object) Integer.valueOf((int) Math.round(value)) : value;
            Component text = ConfigWidgets.valueText(entry.value(), shown);
            g.centeredText(host.font(), text, x + width / 2, ty + 2, enabled ? TEXT : TEXT_DIM);
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY,
            int x, int y, int width, int height, int button, boolean doubleClick) {
            // A right-click or double-click opens the inline editor on a 14px strip, seeded with
            // trim(current()), so 0.5 seeds "0.5". This is checked before the button filter, so
            // button 1 is consumed here.
            if (button == 1 || doubleClick) {
                host.openEditor(entry, x, y + (height - 14) / 2, width, 14, ConfigWidgets.trim(current()));
                return true;
            }
            if (button != 0) {
                return false;
            }
            // A primary press starts the drag and snaps the handle to the press point straight
            // away.
            dragging = true;
            drag(host, mouseX, x, width);
            return true;
        }

        @Override
        void drag(Host host, double mouseX, int x, int width) {
            if (!dragging) {
                return;
            }
            // The 3px offset centres the cursor on the 7px handle, and Math.max(1, …) guards very
            // narrow widths. Example: x = 0, width = 107 and mouseX = 53 give t = 50 / 100 = 0.5.
            double t = Mth.clamp((mouseX - x - 3) / Math.max(1, width - 7), 0.0, 1.0);
            double raw = min() + t * (max() - min());
            double s = step();
            // The value snaps to the nearest step, then is clamped again, because rounding can
            // land past min or max when they are not multiples of the step.
            pending = Mth.clamp(Math.round(raw / s) * s, min(), max());
        }

        @Override
        void release(Host host) {
            // A release with no primary press before it, such as after a right-click that opened
            // the editor, writes nothing.
            if (!dragging) {
                return;
            }
            dragging = false;
            // click already called drag, so even a press with no movement has a pending value and
            // commits the clicked position.
            if (!Double.isNaN(pending)) {
                // String-based entry, so the clamped-to-step value round-trips as typed.
                String text = entry.value() instanceof ConfigValue.Int ? String.valueOf(Math.round(pending))
                    : ConfigWidgets.trim(pending);
                // An Int is written as a whole number via Math.round; a double goes through trim.
                host.edits().set(entry, text);
                host.click();
            }
            // Resetting to NaN makes render fall back to the stored value.
            pending = Double.NaN;
        }
    }

    /**
     * Typed number: a display field flanked by −/+ step buttons (shift steps ten times as far).
     * Clicking the field opens an inline editor in its place. Ranges too wide to slide land
     * here.
     */
    static final class NumberField extends Control {
        NumberField(ConfigModel.Entry entry) {
            super(entry);
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g,
            int x, int y, int width, int height, int mouseX, int mouseY, boolean enabled) {
            // The 14px field is centred in the row; the outer 12px at each end act as the − and +
            // buttons.
            int fy = y + (height - 14) / 2;
            ConfigWidgets.field(g, x, fy, width, 14, enabled && inside(mouseX, mouseY, x, fy, width, 14));
            g.text(host.font(), "-", x + 4, fy + 3, enabled ? TEXT : TEXT_DIM);
            g.text(host.font(), "+", x + width - 9, fy + 3, enabled ? TEXT : TEXT_DIM);
            Component text = ConfigWidgets.valueText(entry.value());
            g.centeredText(host.font(), text, x + width / 2, fy + 3, enabled ? TEXT : TEXT_DIM);
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY,
            int x, int y, int width, int height, int button, boolean doubleClick) {
            if (button != 0) {
                return false;
            }
            int fy = y + (height - 14) / 2;
            // Shift is read at press time and multiplies the step by ten.
            boolean shift = Minecraft.getInstance().hasShiftDown();
            // Presses in the left or right 12px step the value down or up; anything in between
            // opens the editor.
            if (mouseX < x + 12 || mouseX >= x + width - 12) {
                int dir = mouseX < x + 12 ? -1 : 1;
                ConfigValue<?> v = entry.value();
                if (v instanceof ConfigValue.Int i) {
                    // Tick values step by 20, matching the 20 ticks per second used by unit and
                    // commitTyped, so shift steps by 200. Other ints step by 1, or 10 with shift.
                    int step = i.unit() == ConfigValue.Unit.TICKS ? 20 : 1;
                    // The sum is computed in long, so a step near Integer.MAX_VALUE yields a
                    // larger number as text instead of wrapping.
                    host.edits().set(entry, String.valueOf(i.i() + (long) dir * step * (shift ? 10 : 1)));
                } else if (v instanceof ConfigValue.Dbl d) {
                    // Doubles step by 1, or 10 with shift, whatever their unit, and the sum is
                    // formatted with trim.
                    host.edits().set(entry, trim(d.d() + dir * (shift ? 10 : 1)));
                }
                host.click();
                return true;
            }
            // The editor covers only the middle part between the two buttons. Doubles are seeded
            // with trim, so 2.5 reads "2.5"; other values use asString.
            host.openEditor(entry, x + 12, fy, width - 24, 14,
                entry.value() instanceof ConfigValue.Dbl d ? trim(d.d()) : entry.value().asString());
            return true;
        }
    }

    /** A text field: click opens an inline editor; committing commits the whole value. */
    static final class TextField extends Control {
        TextField(ConfigModel.Entry entry) {
            super(entry);
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g,
            int x, int y, int width, int height, int mouseX, int mouseY, boolean enabled) {
            int fy = y + (height - 14) / 2;
            ConfigWidgets.field(g, x, fy, width, 14, enabled && inside(mouseX, mouseY, x, fy, width, 14));
            // asString is shown ellipsised to the field's inner width, with 4px padding on each
            // side.
            ConfigWidgets.fitted(g, host.font(), Component.literal(entry.value().asString()), x + 4, fy + 3, width - 8, enabled ? TEXT : TEXT_DIM);
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY,
            int x, int y, int width, int height, int button, boolean doubleClick) {
            if (button != 0) {
                return false;
            }
            // The editor is seeded with the whole current text, and committing replaces it.
            host.openEditor(entry, x, y + (height - 14) / 2, width, 14, entry.value().asString());
            return true;
        }
    }

    /** The enum control: click opens the {@link DropdownPopup}. */
    static final class Dropdown extends Control {
        Dropdown(ConfigModel.Entry entry) {
            super(entry);
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g,
            int x, int y, int width, int height, int mouseX, int mouseY, boolean enabled) {
            int fy = y + (height - 14) / 2;
            ConfigWidgets.field(g, x, fy, width, 14, enabled && inside(mouseX, mouseY, x, fy, width, 14));
            // 16px is left free on the right for the arrow sprite drawn next.
            ConfigWidgets.fitted(g, host.font(), ConfigWidgets.valueText(entry.value()), x + 4, fy + 3, width - 16, enabled ? TEXT : TEXT_DIM);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.ARROW_DOWN, x + width - 11, fy + 5, 7, 4);
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY,
            int x, int y, int width, int height, int button, boolean doubleClick) {
            if (button != 0) {
                return false;
            }
            // y + (height + 14) / 2 is the bottom edge of the centred 14px field, so the list
            // opens directly beneath it at the field's width.
            host.openPopup(new DropdownPopup(entry, x, y + (height + 14) / 2, width));
            host.click();
            return true;
        }
    }

    /** The color control: a live swatch + hex that open the {@link ColorPopup}. */
    static final class ColorSwatch extends Control {
        ColorSwatch(ConfigModel.Entry entry) {
            super(entry);
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g,
            int x, int y, int width, int height, int mouseX, int mouseY, boolean enabled) {
            int fy = y + (height - 14) / 2;
            ConfigWidgets.field(g, x, fy, width, 14, enabled && inside(mouseX, mouseY, x, fy, width, 14));
            // Color values are held as an Integer RGB; the fill ORs in full alpha so the swatch is
            // opaque.
            int rgb = (Integer) entry.value().get();
            g.fill(x + 3, fy + 3, x + 19, fy + 11, 0xFF000000 | rgb);
            g.outline(x + 2, fy + 2, 18, 10, 0xFF2A2218);
            // The hex text starts 24px in, just past the swatch and its outline.
            g.text(host.font(), ConfigWidgets.valueText(entry.value()), x + 24, fy + 3, enabled ? TEXT : TEXT_DIM);
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY,
            int x, int y, int width, int height, int button, boolean doubleClick) {
            if (button != 0) {
                return false;
            }
            // The picker starts from the stored color and opens just below the field.
            host.openPopup(new ColorPopup(entry, (Integer) entry.value().get(), x, y + (height + 14) / 2));
            host.click();
            return true;
        }
    }

    /** The strlist control: a count button that opens the {@link ListPopup}. */
    static final class ListButton extends Control {
        ListButton(ConfigModel.Entry entry) {
            super(entry);
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g,
            int x, int y, int width, int height, int mouseX, int mouseY, boolean enabled) {
            int fy = y + (height - 14) / 2;
            ConfigWidgets.field(g, x, fy, width, 14, enabled && inside(mouseX, mouseY, x, fy, width, 14));
            ConfigWidgets.fitted(g, host.font(), ConfigWidgets.valueText(entry.value()), x + 4, fy + 3, width - 16, enabled ? TEXT : TEXT_DIM);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.ARROW_DOWN, x + width - 11, fy + 5, 7, 4);
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY,
            int x, int y, int width, int height, int button, boolean doubleClick) {
            if (button != 0) {
                return false;
            }
            // ListPopup copies each string into its own EditBox, so editing happens in those boxes
            // and not in this list.
            host.openPopup(new ListPopup(entry, (List<String>) entry.value().get()));
            host.click();
            return true;
        }
    }

    /**
     * A floating panel over the whole screen: a dropdown list, the color picker, or the list
     * editor. Coordinates are top-left; popups keep themselves on screen while rendering.
     * {@link #render} draws it, {@link #click} handles a press and returns whether it stays
     * open.
     */
    abstract static class Popup {
        /**
         * Top-left corner and size in screen pixels. Subclasses set w and h in their constructors,
         * and render may move x and y.
         */
        int x;
        int y;
        int w;
        int h;

        abstract void render(Host host, GuiGraphicsExtractor g, int mouseX, int mouseY, int screenW, int screenH);

        /** A click while open; returns whether the popup stays open. */
        abstract boolean click(Host host, double mouseX, double mouseY, int button);

        /** Key/char events while open. */
        boolean key(Host host, KeyEvent event) {
            // The default returns false for every key.
            return false;
        }

        boolean chars(Host host, CharacterEvent event) {
            return false;
        }

        /**
         * The default ignores scrolling and returns false.
         */
        boolean scroll(double mouseX, double mouseY, double delta) {
            return false;
        }

        void drag(Host host, double mouseX, double mouseY) {}

        void release(Host host) {}

        /** Edit boxes the popup hosts, for resize/forwarding. */
        List<EditBox> boxes() {
            // The default list is empty; popups with text input return their EditBoxes here.
            return List.of();
        }

        void clamp(int screenW, int screenH) {
            // Keeps a 4px margin from each screen edge. When the popup is larger than the screen,
            // Math.max pins it at 4 instead of handing clamp an inverted range. Example: screenW
            // 300, w 94 and x 250 clamp to x = 202.
            x = Mth.clamp(x, 4, Math.max(4, screenW - w - 4));
            y = Mth.clamp(y, 4, Math.max(4, screenH - h - 4));
        }

        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, w, h);
        }

        /** The popup sheet itself (sprite) — every popup draws this first. */
        void background(GuiGraphicsExtractor g) {
            // The sheet is stretched over the popup's full rect.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.POPUP, x, y, w, h);
        }
    }

    /** The enum popup: the options under a field, the current one marked. */
    static final class DropdownPopup extends Popup {
        private final ConfigModel.Entry entry;
        private final Enum<?>[] options;

        DropdownPopup(ConfigModel.Entry entry, int x, int y, int w) {
            this.entry = entry;
            // The enum constants come in declaration order, which fixes the row order.
            this.options = (Enum<?>[]) ((ConfigValue.Choice<?>) entry.value()).type().getEnumConstants();
            this.x = x;
            this.y = y;
            this.w = w;
            // Each option takes 12px, plus 3px padding top and bottom, so three options give a
            // height of 42.
            this.h = options.length * 12 + 6;
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g, int mouseX, int mouseY, int screenW, int screenH) {
            // Clamped before drawing, so a list opened near the bottom edge moves up to stay on
            // screen.
            clamp(screenW, screenH);
            background(g);
            Object cur = entry.value().get();
            for (int i = 0; i < options.length; i++) {
                int ry = y + 3 + i * 12;
                boolean hover = inside(mouseX, mouseY, x + 2, ry, w - 4, 12);
                if (hover) {
                    // A translucent highlight marks the row under the cursor.
                    g.fill(x + 2, ry, x + w - 2, ry + 12, 0x40FFE7A1);
                }
                Component label = ConfigWidgets.choiceLabel((ConfigValue.Choice<?>) entry.value(), options[i]);
                // Enum constants are singletons, so == picks out the current option, which is
                // drawn in yellow.
                g.text(host.font(), options[i] == cur ? label.copy().withStyle(ChatFormatting.YELLOW) : label, x + 6, ry + 2, TEXT);
            }
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY, int button) {
            // The row hit boxes match render's. render has already clamped, so x and y match what
            // is on screen.
            for (int i = 0; i < options.length; i++) {
                if (inside(mouseX, mouseY, x + 2, y + 3 + i * 12, w - 4, 12)) {
                    host.edits().set(entry, options[i].name());
                    host.click();
                    // Picking an option writes its enum name and closes the popup.
                    return false;
                }
            }
            // A press elsewhere inside keeps the popup open; a press outside closes it without
            // changing the value.
            return contains(mouseX, mouseY);
        }
    }

    /** HSV square + hue bar + hex box + preview. */
    static final class ColorPopup extends Popup {
        private final ConfigModel.Entry entry;
        /**
         * The picker keeps its own HSV state so hue and saturation survive while value is dragged
         * to black, where RGB alone would lose them.
         */
        private float hue;
        private float sat;
        private float val;
        private int dragging; // 0 none, 1 square, 2 hue bar
        private final EditBox hex;
        /**
         * Side length in pixels of the saturation/value square; the hue bar is the same height.
         */
        private static final int SQ = 64;

        ColorPopup(ConfigModel.Entry entry, int rgb, int x, int y) {
            this.entry = entry;
            float[] hsv = rgbToHsv(rgb);
            this.hue = hsv[0];
            this.sat = hsv[1];
            this.val = hsv[2];
            this.x = x;
            this.y = y;
            this.w = 94;
            // 94 = 6px margin + 64px square + 4px gap + 10px hue bar + 10px margin. A height of
            // 108 fits the square with the hex box and preview strip stacked below it.
            this.h = 108;
            this.hex = new EditBox(Minecraft.getInstance().font, 0, 0, w - 12, 14, Component.translatable("fwip.config.color.hex"));
            // Seven characters allow '#' plus six hex digits.
            hex.setMaxLength(7);
            hex.setValue(String.format(Locale.ROOT, "#%06X", rgb));
            hex.setResponder(s -> {
                // The leading '#' is optional; only text of exactly six characters is parsed.
                String t = s.startsWith("#") ? s.substring(1) : s;
                if (t.length() == 6) {
                    try {
                        int parsed = Integer.parseInt(t, 16);
                        // A value matching the picker's own color keeps hue and saturation as picked.
                        if (parsed != hsvToRgb(hue, sat, val)) {
                            // Without this check, drag's own hex write would round-trip through
                            // rgbToHsv, and at black that resets hue and saturation to 0.
                            float[] h2 = rgbToHsv(parsed);
                            hue = h2[0];
                            sat = h2[1];
                            val = h2[2];
                        }
                    } catch (NumberFormatException ignored) {
                        // While typing, only whole valid hex moves the picker.
                    }
                }
            });
        }

        @Override
        List<EditBox> boxes() {
            return List.of(hex);
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g, int mouseX, int mouseY, int screenW, int screenH) {
            // Clamped first, so every position below uses the on-screen x and y.
            clamp(screenW, screenH);
            background(g);
            int sx = x + 6;
            int sy = y + 6;
            // Saturation/value square: one 2px gradient column per saturation step.
            for (int i = 0; i < SQ; i += 2) {
                // Each column runs from the hue at that column's saturation and full value at the
                // top down to black, so x maps to saturation and y to value.
                int top = 0xFF000000 | hsvToRgb(hue, i / (float) SQ, 1.0F);
                g.fillGradient(sx + i, sy, sx + i + 2, sy + SQ, top, 0xFF000000);
            }
            // The 5px cursor ring sits at sat × 63 across and (1 − val) × 63 down, the inverse of
            // drag's mapping. It is black on bright colors and white on dark ones.
            int cx = sx + Math.round(sat * (SQ - 1));
            int cy = sy + Math.round((1 - val) * (SQ - 1));
            g.outline(cx - 2, cy - 2, 5, 5, val > 0.5F ? 0xFF000000 : 0xFFFFFFFF);
            // Hue bar.
            int hx = sx + SQ + 4;
            // One 1px row per hue, from 0 at the top to 63/64 at the bottom.
            for (int i = 0; i < SQ; i++) {
                g.fill(hx, sy + i, hx + 10, sy + i + 1, 0xFF000000 | hsvToRgb(i / (float) SQ, 1.0F, 1.0F));
            }
            // The marker uses the same 63-pixel scale as drag.
            int hy = sy + Math.round(hue * (SQ - 1));
            g.outline(hx - 1, hy - 1, 12, 3, 0xFFFFFFFF);
            // Hex + preview.
            hex.setX(sx);
            // The hex box is repositioned every frame because clamp may have moved the popup; the
            // box itself is not drawn here.
            hex.setY(sy + SQ + 4);
            // The preview strip below the hex box shows the picked color at full alpha.
            int rgb = hsvToRgb(hue, sat, val);
            g.fill(sx, sy + SQ + 22, sx + SQ + 14, sy + SQ + 32, 0xFF000000 | rgb);
            g.outline(sx - 1, sy + SQ + 21, SQ + 16, 12, 0xFF2A2218);
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY, int button) {
            int sx = x + 6;
            int sy = y + 6;
            // A press on the square or the hue bar starts a drag and applies the press point at
            // once.
            if (inside(mouseX, mouseY, sx, sy, SQ, SQ)) {
                dragging = 1;
                drag(host, mouseX, mouseY);
                return true;
            }
            if (inside(mouseX, mouseY, sx + SQ + 4, sy, 10, SQ)) {
                dragging = 2;
                drag(host, mouseX, mouseY);
                return true;
            }
            // A click on the preview or outside the popup commits the color, then dismisses.
            if (inside(mouseX, mouseY, sx, sy + SQ + 22, SQ + 14, 10)) {
                // The color is written before the popup reports it should close.
                commit(host);
                return false;
            }
            if (!contains(mouseX, mouseY)) {
                commit(host);
                return false;
            }
            // Any other press inside the popup, such as on the hex box, keeps it open.
            return true;
        }

        @Override
        void drag(Host host, double mouseX, double mouseY) {
            int sx = x + 6;
            int sy = y + 6;
            if (dragging == 1) {
                // x across the square gives saturation and y downward gives 1 − value, so a press
                // at (sx + 63, sy) gives sat 1 and val 1.
                sat = Mth.clamp((float) (mouseX - sx) / (SQ - 1), 0, 1);
                val = 1 - Mth.clamp((float) (mouseY - sy) / (SQ - 1), 0, 1);
            } else if (dragging == 2) {
                // Hue is capped just below 1 rather than at 1.
                hue = Mth.clamp((float) (mouseY - sy) / (SQ - 1), 0, 0.999F);
            }
            if (dragging != 0) {
                // Only a drag rewrites the hex text, in uppercase like the initial value.
                hex.setValue(String.format(Locale.ROOT, "#%06X", hsvToRgb(hue, sat, val)));
            }
        }

        @Override
        void release(Host host) {
            dragging = 0;
        }

        @Override
        boolean key(Host host, KeyEvent event) {
            // A confirmation key commits and returns false; every other key returns true.
            if (event.isConfirmation()) {
                commit(host);
                return false;
            }
            return true;
        }

        /** Writes the picker's current color. */
        private void commit(Host host) {
            // The color is stored as lowercase "#rrggbb" text, while the displays use uppercase.
            host.edits().set(entry, String.format(Locale.ROOT, "#%06x", hsvToRgb(hue, sat, val)));
            host.click();
        }

        static int hsvToRgb(float h, float s, float v) {
            // Masking off the top byte leaves plain RGB; callers OR in 0xFF000000 when they need
            // an opaque fill.
            return Mth.hsvToRgb(h, s, v) & 0xFFFFFF;
        }

        static float[] rgbToHsv(int rgb) {
            // Example: 0xFF8000 gives r = 1, g ≈ 0.502 and b = 0, so max = r, d = 1, h ≈ 0.502 / 6
            // ≈ 0.084, s = 1 and v = 1.
            float r = ((rgb >> 16) & 0xFF) / 255.0F;
            float g = ((rgb >> 8) & 0xFF) / 255.0F;
            float b = (rgb & 0xFF) / 255.0F;
            float max = Math.max(r, Math.max(g, b));
            float min = Math.min(r, Math.min(g, b));
            float d = max - min;
            float h = 0;
            if (d > 0) {
                if (max == r) {
                    // % 6 keeps the sign, so a red-dominant color with blue above green gets a
                    // negative h, which is corrected below.
                    h = ((g - b) / d) % 6;
                } else if (max == g) {
                    h = (b - r) / d + 2;
                } else {
                    h = (r - g) / d + 4;
                }
                h /= 6;
                if (h < 0) {
                    h += 1;
                }
            }
            // Greys (d = 0) get hue 0 and black gets saturation 0, which avoids dividing by zero.
            return new float[]{h, max == 0 ? 0 : d / max, max};
        }
    }

    /** The text-list editor: one box per entry, add and delete per row. Commits comma-joined on Done / click-outside. */
    static final class ListPopup extends Popup {
        private final ConfigModel.Entry entry;
        /**
         * One EditBox per list entry, in order; the boxes hold the edited text until commit.
         */
        private final List<EditBox> rows = new ArrayList<>();
        /**
         * Index of the first visible row.
         */
        private int scroll;
        private static final int ROW = 16;
        /**
         * At most eight rows are shown at once, 16px apart.
         */
        private static final int VISIBLE = 8;

        ListPopup(ConfigModel.Entry entry, List<String> values) {
            this.entry = entry;
            this.w = 200;
            // 200 × 168 leaves room for the title line, eight rows and the Add/Done bar.
            this.h = 168;
            for (String v : values) {
                add(v);
            }
        }

        private void add(String v) {
            // Each box leaves 34px of the popup width for the delete mark and margins; its
            // position is set every frame in render.
            EditBox b = new EditBox(Minecraft.getInstance().font, 0, 0, w - 34, 14, Component.translatable("fwip.config.list.entry"));
            // Each entry is limited to 256 characters.
            b.setMaxLength(256);
            b.setValue(v);
            rows.add(b);
        }

        @Override
        List<EditBox> boxes() {
            return rows;
        }

        @Override
        void render(Host host, GuiGraphicsExtractor g, int mouseX, int mouseY, int screenW, int screenH) {
            // Centred on screen every frame instead of using clamp.
            x = (screenW - w) / 2;
            y = (screenH - h) / 2;
            background(g);
            g.text(host.font(), entry.label(), x + 6, y + 5, TEXT);
            for (int i = 0; i < rows.size(); i++) {
                EditBox b = rows.get(i);
                int idx = i - scroll;
                // Rows outside the scroll window are hidden through visible, and the ✕ is drawn
                // only for shown rows.
                boolean shown = idx >= 0 && idx < VISIBLE;
                b.visible = shown;
                if (shown) {
                    int ry = y + 18 + idx * ROW;
                    b.setX(x + 6);
                    b.setY(ry);
                    boolean hover = inside(mouseX, mouseY, x + w - 24, ry, 18, 14);
                    g.text(host.font(), "✕", x + w - 19, ry + 3, hover ? TEXT_BAD : TEXT_DIM);
                }
            }
            // The Add and Done buttons share a 14px bar 18px above the bottom edge.
            int by = y + h - 18;
            boolean addHover = inside(mouseX, mouseY, x + 6, by, 60, 14);
            boolean doneHover = inside(mouseX, mouseY, x + w - 66, by, 60, 14);
            ConfigWidgets.field(g, x + 6, by, 60, 14, addHover);
            g.centeredText(host.font(), Component.translatable("fwip.config.list.add"), x + 36, by + 3, TEXT);
            ConfigWidgets.field(g, x + w - 66, by, 60, 14, doneHover);
            g.centeredText(host.font(), Component.translatable("gui.done"), x + w - 36, by + 3, TEXT);
        }

        @Override
        boolean click(Host host, double mouseX, double mouseY, int button) {
            // Only visible rows can be deleted, and the hit boxes match the ✕ positions from
            // render.
            for (int i = scroll; i < Math.min(rows.size(), scroll + VISIBLE); i++) {
                int ry = y + 18 + (i - scroll) * ROW;
                if (inside(mouseX, mouseY, x + w - 24, ry, 18, 14)) {
                    // Removing by index shifts the later rows up; the removed box is also set
                    // invisible.
                    EditBox removed = rows.remove(i);
                    removed.visible = false;
                    host.click();
                    return true;
                }
            }
            int by = y + h - 18;
            if (inside(mouseX, mouseY, x + 6, by, 60, 14)) {
                add("");
                // Scrolls so the new last row is visible: with 10 rows, scroll becomes 2 and rows
                // 2 to 9 show.
                scroll = Math.max(0, rows.size() - VISIBLE);
                host.click();
                host.openPopup(this);
                return true;
            }
            // Done, or any press outside, commits and closes. Presses on the boxes or empty space
            // inside return true.
            if (inside(mouseX, mouseY, x + w - 66, by, 60, 14) || !contains(mouseX, mouseY)) {
                commit(host);
                return false;
            }
            return true;
        }

        @Override
        boolean scroll(double mouseX, double mouseY, double delta) {
            // Each call moves exactly one row whatever the size of delta, and a positive delta
            // scrolls up. The result is clamped to 0..rows − 8, so lists of eight or fewer never
            // scroll.
            scroll = Mth.clamp(scroll - (int) Math.signum(delta), 0, Math.max(0, rows.size() - VISIBLE));
            return true;
        }

        /** Comma-joined commit: blanks drop, commas inside values (would split on read) drop too. */
        private void commit(Host host) {
            StringBuilder sb = new StringBuilder();
            for (EditBox b : rows) {
                // Example: boxes " a,b ", "" and "c" commit as "ab,c"; a list of only blanks
                // commits the empty string.
                String v = b.getValue().strip().replace(",", "");
                if (v.isEmpty()) {
                    continue;
                }
                if (!sb.isEmpty()) {
                    sb.append(',');
                }
                sb.append(v);
            }
            host.edits().set(entry, sb.toString());
            host.click();
        }

        @Override
        boolean key(Host host, KeyEvent event) {
            return true; // Modal on the keyboard too.
        }
    }

    /**
     * Commits typed text, accepting a trailing "%" on percent/chance doubles and a trailing
     * "s" (seconds) on tick ints. A null {@code entry} commits nothing.
     */
    static boolean commitTyped(Host host, ConfigModel.@Nullable Entry entry, String text) {
        // A null entry writes nothing and returns true.
        if (entry == null) {
            return true;
        }
        String t = text.strip();
        // Percent-unit numbers are stored 0-1: typing "5%" means 0.05.
        if (entry.value() instanceof ConfigValue.Dbl d && (d.unit() == ConfigValue.Unit.PERCENT || d.unit() == ConfigValue.Unit.CHANCE) && t.endsWith("%")) {
            try {
                // Example: "5 %" becomes "5", then 0.05, then "0.05". A malformed number before
                // the % returns false without writing.
                t = trim(Double.parseDouble(t.substring(0, t.length() - 1).strip()) / 100.0);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        // Tick-unit values accept a trailing "s" and are converted from seconds to ticks.
        if (entry.value() instanceof ConfigValue.Int i && i.unit() == ConfigValue.Unit.TICKS && t.endsWith("s")) {
            try {
                // Example: "1.5s" becomes 1.5 × 20 = 30 ticks; a malformed number before the s
                // returns false.
                t = String.valueOf(Math.round(Double.parseDouble(t.substring(0, t.length() - 1).strip()) * 20));
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        // Text not converted above, including plain numbers, reaches edits().set stripped, and its
        // boolean result becomes this method's result.
        return host.edits().set(entry, t);
    }

    /** Formats a number compactly: whole numbers plainly, very large or tiny ones in short scientific notation, the rest with at most three decimals. */
    static String trim(double d) {
        // Whole numbers below 1e12 print as a long: 3.0 gives "3" and -0.0 gives "0".
        if (d == Math.rint(d) && Math.abs(d) < 1e12) {
            return String.valueOf((long) d);
        }
        // Mid-range values, NaN and infinities use three decimals with trailing zeros cut: 2.5
        // becomes "2.500", then "2.5". NaN stays "NaN".
        if (!Double.isFinite(d) || d == 0 || (Math.abs(d) < 1e12 && Math.abs(d) >= 1e-3)) {
            String s = String.format(Locale.ROOT, "%.3f", d);
            while (s.endsWith("0")) {
                s = s.substring(0, s.length() - 1);
            }
            return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
        }
        // Tiny values would print as 0.000 under "%.3f"; show them, and huge ones, as a
        // compact mantissa and exponent.
        String s = String.format(Locale.ROOT, "%.3e", d).replace("e+", "e");
        int e = s.indexOf('e');
        String mant = s.substring(0, e);
        String exp = s.substring(e);
        while (mant.endsWith("0")) {
            mant = mant.substring(0, mant.length() - 1);
        }
        if (mant.endsWith(".")) {
            mant = mant.substring(0, mant.length() - 1);
        }
        // Strips leading zeros from the exponent while keeping at least one digit and any minus
        // sign; "e10" is left unchanged.
        exp = exp.replaceFirst("e(-?)0+(\\d)", "e$1$2");
        return mant + exp;
    }

    static Component valueText(ConfigValue<?> v) {
        // Formats the stored value.
        return valueText(v, v.get());
    }

    /** Renders a value — translated labels for choices, unit-aware numerics, lists with counts. */
    static Component valueText(ConfigValue<?> v, Object raw) {
        // Each branch checks both the value type and the raw object's type, so a mismatched raw,
        // such as a Double for an Int, falls through to String.valueOf at the end.
        if (v instanceof ConfigValue.Bool) {
            return Component.translatable(Boolean.TRUE.equals(raw) ? "fwip.config.on" : "fwip.config.off");
        }
        if (v instanceof ConfigValue.Choice<?> c && raw instanceof Enum<?> e) {
            return choiceLabel(c, e);
        }
        if (v instanceof ConfigValue.Color && raw instanceof Integer i) {
            return Component.literal(String.format(Locale.ROOT, "#%06X", i));
        }
        if (v instanceof ConfigValue.StrList && raw instanceof List<?> l) {
            // Lists show only their entry count, passed to the translation.
            return Component.translatable("fwip.config.list.count", l.size());
        }
        if (v instanceof ConfigValue.Int i && raw instanceof Integer n) {
            return unit(i.unit(), n, true);
        }
        if (v instanceof ConfigValue.Dbl d && raw instanceof Double n) {
            return unit(d.unit(), n, false);
        }
        return Component.literal(String.valueOf(raw));
    }

    static Component unit(ConfigValue.Unit unit, double n, boolean integer) {
        // Ints print through a long cast, doubles through trim.
        String num = integer ? String.valueOf((long) n) : trim(n);
        return switch (unit) {
            // Ticks also show seconds at 20 ticks each, so 30 gives "30" and "1.5".
            case TICKS -> Component.translatable("fwip.config.unit.ticks", num, trim(n / 20.0));
            case BLOCKS -> Component.translatable("fwip.config.unit.blocks", num);
            case BLOCKS_PER_TICK -> Component.translatable("fwip.config.unit.blocks_per_tick", num);
            case DEGREES -> Component.translatable("fwip.config.unit.degrees", num);
            // Percent and chance values are stored as fractions and shown ×100, so 0.05 shows as
            // "5".
            case PERCENT, CHANCE -> Component.translatable("fwip.config.unit.percent", trim(n * 100));
            // Health shows the number and half of it, so 20 gives "20" and "10".
            case HEALTH -> Component.translatable("fwip.config.unit.health", num, trim(n / 2));
            case MULTIPLIER -> Component.translatable("fwip.config.unit.multiplier", num);
            case EMERALDS -> Component.translatable("fwip.config.unit.emeralds", num);
            // NONE shows the bare number with no translation key.
            case NONE -> Component.literal(num);
        };
    }

    static Component choiceLabel(ConfigValue.Choice<?> c, Enum<?> e) {
        // The key is the choice's langKey plus the lowercase constant name. When the language has
        // no such key, the label falls back to the prettified lowercase name instead of showing
        // the raw key.
        String key = c.langKey() + "." + e.name().toLowerCase(Locale.ROOT);
        return Language.getInstance().has(key)
            ? Component.translatable(key) : Component.literal(ConfigModel.prettify(e.name().toLowerCase(Locale.ROOT)));
    }

}
