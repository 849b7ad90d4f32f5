// Stand-in for Minecraft's GuiGraphicsExtractor: only what this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Collects a frame's GUI: keeps the size, the 2D pose, the scissor stack, the stratum and the tooltip
 * asked for, and records what is drawn (text, item stacks, sprites, textures) where the pose puts it; nothing is
 * rasterised.
 */
public class GuiGraphicsExtractor {
    /** One thing drawn: its kind ("text", "item", "sprite", "texture"), its text or id, its stack, where, its tint. */
    public record Drawn(String kind, String what, @Nullable ItemStack stack, int x, int y, int color) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private int stratum;
    private @Nullable List<FormattedCharSequence> tooltip;
    private int tooltipX;
    private int tooltipY;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return this.guiWidth;
    }

    public int guiHeight() {
        return this.guiHeight;
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    /** What the frame drew so far, in drawing order. */
    public List<Drawn> drawn() {
        return this.drawn;
    }

    private void record(String kind, String what, @Nullable ItemStack stack, int x, int y, int color) {
        Vector2f at = this.pose.transformPosition(x, y, new Vector2f());
        this.drawn.add(new Drawn(kind, what, stack, Math.round(at.x), Math.round(at.y), color));
    }

    public void nextStratum() {
        this.stratum++;
    }

    /**
     * Rectangles are pushed as given, neither moved by the pose nor cut to the one beneath as
     * Minecraft does, and nothing drawn is clipped by them.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        this.scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        if (this.scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        this.scissors.pop();
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        this.setTooltipForNextFrame(font.split(text, Integer.MAX_VALUE), x, y);
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        this.tooltip = lines;
        this.tooltipX = x;
        this.tooltipY = y;
    }

    /**
     * Records nothing, so fills, gradients, outlines and lines leave no trace in drawn(), where
     * Minecraft would draw them.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
    }

    public void outline(int x, int y, int width, int height, int color) {
        this.fill(x, y, x + width, y + 1, color);
        this.fill(x, y + height - 1, x + width, y + height, color);
        this.fill(x, y + 1, x + 1, y + height - 1, color);
        this.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void horizontalLine(int x0, int x1, int y, int color) {
        this.fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        this.text(font, text, x, y, color, true);
    }

    /**
     * The shadow flag is dropped; Minecraft draws a shadowed copy under the text when it is set.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        this.record("text", text, null, x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        this.text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        this.text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        this.text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder chars = new StringBuilder();
        text.accept((index, style, codepoint) -> {
            chars.appendCodePoint(codepoint);
            return true;
        });
        this.record("text", chars.toString(), null, x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        this.text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        this.text(font, text, x - font.width(text) / 2, y, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int textureWidth, int textureHeight) {
        this.blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int textureWidth, int textureHeight, int color) {
        this.blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        this.blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        this.record("texture", texture.toString(), null, x, y, color);
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        this.record("texture", texture.toString(), null, x0, y0, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        this.blitSprite(pipeline, sprite, x, y, width, height, 1.0F);
    }

    /**
     * The alpha is ignored and the tint recorded as -1, where Minecraft fades the sprite by it.
     */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height,
            float alpha) {
        this.record("sprite", sprite.toString(), null, x, y, -1);
    }

    /** Draws the part of a sprite of the given size that starts at (u, v). */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteWidth, int spriteHeight, int u, int v,
            int x, int y, int width, int height) {
        this.record("sprite", sprite.toString(), null, x, y, -1);
    }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) this.record("item", "", stack.copy(), x, y, -1);
    }

    /**
     * Owner and seed are ignored, though Minecraft uses them to pick the model the stack shows.
     */
    public void item(LivingEntity owner, ItemStack stack, int x, int y, int seed) {
        this.item(stack, x, y);
    }

    /**
     * Draws no count or durability bar, unlike Minecraft.
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    /**
     * Records nothing of the entity, which Minecraft would draw in the given box.
     */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            @Nullable Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) {
    }
}
