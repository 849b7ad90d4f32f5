// Stand-in for Minecraft's EntityReference: only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private T entity;

    public EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityReference(T entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return entity == null ? null : new EntityReference<>(entity);
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean matches(Entity e) {
        return e != null && uuid.equals(e.getUUID());
    }

    /** The cached entity while it is alive, else the level's entity with this UUID. */
    public T getEntity(Level level, Class<? extends T> type) {
        if (entity != null && !entity.isRemoved()) {
            return entity;
        }
        if (level != null) {
            Entity e = level.getEntity(uuid);
            if (type.isInstance(e)) {
                entity = type.cast(e);
                return entity;
            }
        }
        return null;
    }
}
