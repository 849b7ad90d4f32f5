// Stand-in for WTHIT's IEntityAccessor: only what this mod calls.
package mcp.mobius.waila.api;

import net.minecraft.world.entity.Entity;

/** The entity looked at, and the data the server sent for it. */
public final class IEntityAccessor {
    private final Entity entity;
    private final IDataReader data;

    public IEntityAccessor(Entity entity, IDataReader data) {
        this.entity = entity;
        this.data = data;
    }

    public Entity getEntity() {
        return entity;
    }

    public IDataReader getData() {
        return data;
    }
}
