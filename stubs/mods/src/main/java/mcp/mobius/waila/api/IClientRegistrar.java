// Stand-in for WTHIT's IClientRegistrar: only what this mod calls.
package mcp.mobius.waila.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

/** Keeps the entity body providers and the classes each one serves. */
public final class IClientRegistrar {
    public record Body(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
    }

    private final List<Body> bodies = new ArrayList<>();

    public void body(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        bodies.add(new Body(provider, entityClass));
    }

    public List<Body> getBodies() {
        return bodies;
    }
}
