// Stand-in for Minecraft's BlockPredicate: only what this mod calls.
package net.minecraft.advancements.predicates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Matches block states by block (any block when no set is given). */
public record BlockPredicate(Optional<HolderSet<Block>> blocks) {
    public boolean matches(BlockState state) {
        // Only the block set is checked here; Minecraft's predicate also tests state properties
        // and NBT, against a position in a level.
        return blocks.isEmpty() || blocks.get().stream().anyMatch(h -> state.is(h.value()));
    }

    public static class Builder {
        private Optional<HolderSet<Block>> blocks = Optional.empty();

        private Builder() {
        }

        public static Builder block() {
            return new Builder();
        }

        public Builder of(HolderGetter<Block> lookup, Block... blocks) {
            List<Holder<Block>> holders = new ArrayList<>();
            for (Block b : blocks) {
                holders.add(BuiltInRegistries.BLOCK.getResourceKey(b).flatMap(lookup::get)
                        .<Holder<Block>>map(ref -> ref).orElseGet(() -> Holder.direct(b)));
            }
            this.blocks = Optional.of(HolderSet.direct(holders.toArray(Holder[]::new)));
            return this;
        }

        public BlockPredicate build() {
            return new BlockPredicate(blocks);
        }
    }
}
