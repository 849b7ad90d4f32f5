// Stand-in for Fabric API's ServerEntityEvents: only what this mod calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

import org.jspecify.annotations.Nullable;

/** Entity load and unload callbacks for server levels. */
public final class ServerEntityEvents {
    /** Asked before an entity is added to a level; any listener returning false keeps it out. */
    public static final Event<AllowLoad> ALLOW_LOAD = EventFactory.createArrayBacked(AllowLoad.class,
            listeners -> (entity, level, spawnReason, fromDisk) -> {
                for (AllowLoad listener : listeners) {
                    if (!listener.allowLoad(entity, level, spawnReason, fromDisk)) {
                        return false;
                    }
                }
                return true;
            });
    public static final Event<Unload> ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            listeners -> (entity, level) -> {
                for (Unload listener : listeners) {
                    listener.onUnload(entity, level);
                }
            });

    private ServerEntityEvents() {}

    @FunctionalInterface
    public interface AllowLoad {
        /** {@code spawnReason} is null when the level does not know it (as for an entity read back from disk). */
        boolean allowLoad(Entity entity, ServerLevel level, @Nullable EntitySpawnReason spawnReason, boolean fromDisk);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
