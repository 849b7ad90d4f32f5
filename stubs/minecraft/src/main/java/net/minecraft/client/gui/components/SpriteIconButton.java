// Stand-in for Minecraft's SpriteIconButton: only what this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** A button drawn as a sprite; with iconOnly its label shows only as the tooltip. */
public class SpriteIconButton extends Button {
    protected final @Nullable Identifier sprite;
    protected final int spriteWidth;
    protected final int spriteHeight;

    protected SpriteIconButton(int width, int height, Component message, int spriteWidth, int spriteHeight,
            @Nullable Identifier sprite, OnPress onPress) {
        super(0, 0, width, height, message, onPress);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    /** The sprite, centred on the button. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the sprite is drawn, and nothing at all when there is none. Unlike Minecraft's
        // version, there is no button background, and no label even when iconOnly is false.
        if (this.sprite == null) return;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, this.sprite,
                this.getX() + (this.width - this.spriteWidth) / 2, this.getY() + (this.height - this.spriteHeight) / 2,
                this.spriteWidth, this.spriteHeight);
    }

    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress, iconOnly);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private final boolean iconOnly;
        private int width = 150;
        private int height = 20;
        private @Nullable Identifier sprite;
        private int spriteWidth;
        private int spriteHeight;

        public Builder(Component message, OnPress onPress, boolean iconOnly) {
            this.message = message;
            this.onPress = onPress;
            this.iconOnly = iconOnly;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder sprite(Identifier sprite, int spriteWidth, int spriteHeight) {
            this.sprite = sprite;
            this.spriteWidth = spriteWidth;
            this.spriteHeight = spriteHeight;
            return this;
        }

        public SpriteIconButton build() {
            SpriteIconButton button = new SpriteIconButton(this.width, this.height, this.message, this.spriteWidth,
                    this.spriteHeight, this.sprite, this.onPress);
            if (this.iconOnly) button.setTooltip(Tooltip.create(this.message));
            return button;
        }
    }
}
