// Stand-in for Minecraft's GameEvent: only what this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Something that happened in the world that listeners (sculk, wardens) within its radius may hear. */
public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> INSTRUMENT_PLAY = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> TELEPORT = Holder.direct(new GameEvent(16));

    /** Who caused the event and which block state it affected (either may be null). */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source) {
            return new Context(source, null);
        }

        public static Context of(BlockState state) {
            return new Context(null, state);
        }

        public static Context of(Entity source, BlockState state) {
            return new Context(source, state);
        }
    }
}
