// Stand-in for Minecraft's Sheets: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

/** Render types that sample the block atlas. */
public class Sheets {
    private static final RenderType CUTOUT_BLOCK_ITEM_SHEET = new RenderType("cutout_block_item_sheet",
            TextureAtlas.LOCATION_BLOCKS, false);
    private static final RenderType TRANSLUCENT_BLOCK_ITEM_SHEET = new RenderType("translucent_block_item_sheet",
            TextureAtlas.LOCATION_BLOCKS, true);

    public static RenderType cutoutBlockItemSheet() {
        return CUTOUT_BLOCK_ITEM_SHEET;
    }

    public static RenderType translucentBlockItemSheet() {
        return TRANSLUCENT_BLOCK_ITEM_SHEET;
    }
}
