// Stand-in for Minecraft's EditBox: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLScancode;

/** A one-line text field: value, cursor, selection end, length cap and a responder told of edits. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        this.moveCursorToEnd(false);
        this.onValueChange();
    }

    public String getValue() {
        return this.value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            this.onValueChange();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void moveCursorToEnd(boolean keepSelection) {
        this.cursorPos = this.value.length();
        if (!keepSelection) this.highlightPos = this.cursorPos;
    }

    public void setHighlightPos(int pos) {
        this.highlightPos = Math.max(0, Math.min(pos, this.value.length()));
    }

    private void onValueChange() {
        if (this.responder != null) this.responder.accept(this.value);
    }

    private void insertText(String text) {
        int from = Math.min(this.cursorPos, this.highlightPos);
        int to = Math.max(this.cursorPos, this.highlightPos);
        String next = this.value.substring(0, from) + text + this.value.substring(to);
        // An edit that would pass the cap is dropped whole here. Minecraft's EditBox instead cuts
        // the inserted text down to the room left.
        if (next.length() > this.maxLength) return;
        this.value = next;
        this.cursorPos = this.highlightPos = from + text.length();
        this.onValueChange();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.isFocused() || !this.visible) return false;
        this.insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.isFocused() || !this.visible) return false;
        // Only Backspace and Ctrl+A do anything here. Minecraft also handles the arrow keys,
        // Delete, Home, End, copy and paste.
        if (event.key() == SDLScancode.SDL_SCANCODE_BACKSPACE) {
            if (this.cursorPos == this.highlightPos && this.cursorPos > 0) this.highlightPos = this.cursorPos - 1;
            this.insertText("");
            return true;
        }
        if (event.key() == SDLScancode.SDL_SCANCODE_A && event.hasControlDown()) {
            this.cursorPos = this.value.length();
            this.highlightPos = 0;
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only a plain outline and the text are drawn. Unlike in Minecraft, no cursor or selection
        // highlight appears.
        if (this.bordered) graphics.outline(this.getX(), this.getY(), this.width, this.height, 0xFFA0A0A0);
        if (this.value.isEmpty() && this.hint != null) {
            graphics.text(this.font, this.hint, this.getX() + 4, this.getY() + (this.height - 8) / 2, 0xFF808080);
        } else {
            graphics.text(this.font, this.value, this.getX() + 4, this.getY() + (this.height - 8) / 2, this.textColor);
        }
    }
}
