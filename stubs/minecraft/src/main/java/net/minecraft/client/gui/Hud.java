// Stand-in for Minecraft's Hud: only what this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import org.jspecify.annotations.Nullable;

/** The in-game overlay: chat, the action-bar message and the hidden toggle. */
public class Hud {
    private static final Identifier HEART_CONTAINER = Identifier.withDefaultNamespace("hud/heart/container");
    private static final Identifier HEART_FULL = Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier HEART_HALF = Identifier.withDefaultNamespace("hud/heart/half");
    private final ChatComponent chat = new ChatComponent();
    private @Nullable Component overlayMessageString;
    private int overlayMessageTime;
    private boolean animateOverlayMessageColor;
    private boolean hidden;

    /** The sprite of a mob effect's icon: mob_effect/ followed by the effect's id path. */
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return effect.unwrapKey().map(key -> key.identifier().withPrefix("mob_effect/"))
                .orElse(MissingTextureAtlasSprite.getLocation());
    }

    public ChatComponent getChat() {
        return this.chat;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void toggle() {
        this.hidden = !this.hidden;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessageString = message;
        this.overlayMessageTime = 60;
        this.animateOverlayMessageColor = animateColor;
    }

    public void tick() {
        if (this.overlayMessageTime > 0) this.overlayMessageTime--;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, @Nullable Player player) {
        if (this.hidden || player == null) return;
        this.extractItemHotbar(graphics, deltaTracker);
        extractArmor(graphics, player, graphics.guiHeight() - 49, 20, 0, graphics.guiWidth() / 2 - 91);
        this.extractHearts(graphics, player);
        this.extractFood(graphics, player);
        this.extractSelectedItemName(graphics);
        this.extractOverlayMessage(graphics);
    }

    /** The action-bar message, over the hotbar, while its time lasts. */
    private void extractOverlayMessage(GuiGraphicsExtractor graphics) {
        if (this.overlayMessageString == null || this.overlayMessageTime <= 0) return;
        // Drawn in solid white for all 60 ticks; the colour animation flag is never read and there
        // is no fade-out as in Minecraft.
        graphics.centeredText(Minecraft.getInstance().font, this.overlayMessageString, graphics.guiWidth() / 2,
                graphics.guiHeight() - 68, 0xFFFFFFFF);
    }

    /**
     * The hotbar, food, selected item name and armour methods draw nothing here, unlike Minecraft.
     */
    private void extractItemHotbar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    /** The player's health over the hotbar: a heart's container per two points of its max health, each filled full or half. */
    private void extractHearts(GuiGraphicsExtractor graphics, Player player) {
        int left = graphics.guiWidth() / 2 - 91;
        int bottom = graphics.guiHeight() - 39;
        int health = Mth.ceil(player.getHealth());
        for (int i = 0; i < Mth.ceil(player.getMaxHealth() / 2.0F); i++) {
            int x = left + i % 10 * 8;
            // Rows stay ten pixels apart, whereas Minecraft shrinks that gap as rows of hearts
            // pile up.
            int y = bottom - i / 10 * 10;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_CONTAINER, x, y, 9, 9);
            if (i * 2 + 1 < health) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_FULL, x, y, 9, 9);
            } else if (i * 2 + 1 == health) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_HALF, x, y, 9, 9);
            }
        }
    }

    private void extractFood(GuiGraphicsExtractor graphics, Player player) {
    }

    private void extractSelectedItemName(GuiGraphicsExtractor graphics) {
    }

    private static void extractArmor(GuiGraphicsExtractor graphics, Player player, int y, int maxHealthRows,
            int rowHeight, int x) {
    }
}
