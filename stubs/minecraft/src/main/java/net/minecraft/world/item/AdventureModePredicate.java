// Stand-in for Minecraft's AdventureModePredicate: only what this mod calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.advancements.predicates.BlockPredicate;
import net.minecraft.world.level.block.state.BlockState;

/** Which blocks an adventure-mode player may break or place on with a stack. */
public record AdventureModePredicate(List<BlockPredicate> predicates) {
    public boolean test(BlockState state) {
        for (BlockPredicate p : predicates) {
            if (p.matches(state)) {
                return true;
            }
        }
        return false;
    }
}
