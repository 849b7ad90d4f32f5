// Stand-in for Forge's ExplosionEvent: only what this mod calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/** An explosion in a level. */
public abstract class ExplosionEvent {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    /** The explosion is about to happen; cancelling stops it. */
    public static final class Start extends ExplosionEvent {
        public static final CancellableEventBus<Start> BUS = CancellableEventBus.create(Start.class);

        public Start(Level level, Explosion explosion) {
            super(level, explosion);
        }
    }
}
