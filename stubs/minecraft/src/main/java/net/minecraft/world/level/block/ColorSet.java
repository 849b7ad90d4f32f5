// Stand-in for Minecraft's per-colour block families (Blocks.BED, Blocks.CARPET): only what this mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.DyeColor;

/** One block per dye colour. */
public final class ColorSet<T extends Block> {
    private final Map<DyeColor, T> blocks;

    ColorSet(Map<DyeColor, T> blocks) {
        this.blocks = new EnumMap<>(blocks);
    }

    public T pick(DyeColor color) {
        return blocks.get(color);
    }
}
