// Stand-in for Minecraft's LevelTicks: only what this mod calls.
package net.minecraft.world.ticks;

import java.util.function.BiPredicate;
import net.minecraft.core.BlockPos;

/** The ticks a level has scheduled for one kind of thing (blocks), seen through a query. */
public class LevelTicks<T> {
    private final BiPredicate<BlockPos, T> scheduled;

    public LevelTicks(BiPredicate<BlockPos, T> scheduled) {
        this.scheduled = scheduled;
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        return scheduled.test(pos, type);
    }
}
