package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-side heartbeat state of a belly heart: an age clock and the age of the last strike,
 * set by a block event.
 */
public final class BellyHeartBlockEntity extends BlockEntity {
    /** Block event id for a strike. */
    public static final int EVENT_STRUCK = 1;

    /** Clock for the pulse. */
    public int clientAge;
    /** The last strike's {@link #clientAge}; -1000 = long settled. */
    public int clientStruck = -1000;

    public BellyHeartBlockEntity(BlockPos pos, BlockState state) {
        super(BellyContent.HEART_ENTITY.get(), pos, state);
    }

    /** Advances the pulse clock on the client. */
    static void clientTick(Level level, BlockPos pos, BlockState state, BellyHeartBlockEntity be) {
        // A strike's age is clientAge - clientStruck; the -1000 default makes that large from the
        // first tick.
        be.clientAge++;
    }

    @Override
    public boolean triggerEvent(int eventId, int eventParam) {
        if (eventId == EVENT_STRUCK) {
            // Returning true marks the event handled.
            this.clientStruck = this.clientAge;
            return true;
        }
        // Other ids go to the base class.
        return super.triggerEvent(eventId, eventParam);
    }
}
