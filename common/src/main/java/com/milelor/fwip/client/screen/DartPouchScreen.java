package com.milelor.fwip.client.screen;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.item.DartPouchItem;
import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.menu.DartPouchMenu;
import com.milelor.fwip.registry.FwipComponents;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/// Container screen for the dart pouch. Extends [AbstractContainerScreen] so
/// vanilla handles slot rendering and hover highlighting, and we blit the
/// custom background and the selected-slot indicator on top.
public class DartPouchScreen extends AbstractContainerScreen<DartPouchMenu> {
    public static final Identifier TEXTURE = Fwip.id("textures/gui/container/dart_pouch.png");
    private static final Identifier SELECTED = Fwip.id("container/dart_pouch/selected_slot");

    private final Player player;

    public DartPouchScreen(DartPouchMenu menu, Inventory inventory, Component title) {
        // 176x133 panel
        super(menu, inventory, title, 176, 133);
        // The inventory label sits 94px above the panel's bottom edge: 133 - 94 = 39.
        this.inventoryLabelY = this.imageHeight - 94;
        this.player = inventory.player;
    }

    // Draws the background texture and the selected-slot indicator
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractBackground(graphics, mouseX, mouseY, a);

        // Centres the 176x133 panel. On a 400-wide screen, xo = (400-176)/2 = 112.
        int xo = (this.width - this.imageWidth) / 2;
        int yo = (this.height - this.imageHeight) / 2;
        // 256x256 is used only if the PNG header cannot be read. Passing the real size keeps the
        // UVs right when the texture is some other size.
        TextureSizes.Size size = TextureSizes.of(TEXTURE, 256, 256);

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                TEXTURE,
                xo, yo,
                0, 0,
                this.imageWidth, this.imageHeight,
                size.width(), size.height()
        );

        // Selected-slot indicator on top of the selected dart
        int selected = this.selectedSlot();
        // A negative slot means there is no indicator.
        if (selected >= 0) {
            // Slots start at x 17 and are spaced 18 apart. The 22px sprite overhangs each 16px
            // slot by 3px per side. For example, slot 2 is drawn at xo + 17 + 36 - 3 = xo + 50.
            graphics.blitSprite(
                    RenderPipelines.GUI_TEXTURED,
                    SELECTED,
                    xo + 17 + selected * 18 - 3,
                    yo + 20 - 3,
                    22, 22
            );
        }
    }

    // Selected slot of the pouch held in either hand
    private int selectedSlot() {
        // The main hand is checked first, so it wins when both hands hold a pouch.
        for (ItemStack s : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (s.getItem() instanceof DartPouchItem) {
                return s.getOrDefault(FwipComponents.POUCH.get(), PouchContents.EMPTY).selected();
            }
        }
        return -1;  // no valid pouch, no indicator
    }
}
