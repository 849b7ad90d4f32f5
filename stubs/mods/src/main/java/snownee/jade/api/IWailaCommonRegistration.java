// Stand-in for Jade's IWailaCommonRegistration: only what this mod calls.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

/** Keeps the server data providers and the entity classes each one serves. */
public final class IWailaCommonRegistration {
    public record Registered<P>(P provider, Class<? extends Entity> entityClass) {
    }

    private final List<Registered<IServerDataProvider<EntityAccessor>>> entityDataProviders = new ArrayList<>();

    public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> provider, Class<? extends Entity> entityClass) {
        entityDataProviders.add(new Registered<>(provider, entityClass));
    }

    public List<Registered<IServerDataProvider<EntityAccessor>>> getEntityDataProviders() {
        return entityDataProviders;
    }
}
