// Stand-in for Minecraft's BlockColors: only what this mod calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/** The tint sources of each block, by tint index. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public List<BlockTintSource> getTintSources(BlockState state) {
        return this.sources.getOrDefault(state.getBlock(), List.of());
    }

    public @Nullable BlockTintSource getTintSource(BlockState state, int tintIndex) {
        List<BlockTintSource> list = this.getTintSources(state);
        return tintIndex >= 0 && tintIndex < list.size() ? list.get(tintIndex) : null;
    }
}
