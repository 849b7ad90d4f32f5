// Stand-in for Minecraft's PoiType: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of point of interest: which block states are one, and how many may claim it. */
public record PoiType(Predicate<BlockState> matchingStates, int maxTickets, int validRange) {
    public boolean is(BlockState state) {
        return matchingStates.test(state);
    }
}
