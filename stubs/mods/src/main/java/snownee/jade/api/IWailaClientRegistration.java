// Stand-in for Jade's IWailaClientRegistration: only what this mod calls.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

/** Keeps the entity tooltip components and the entity classes each one serves. */
public final class IWailaClientRegistration {
    private final List<IWailaCommonRegistration.Registered<IEntityComponentProvider>> entityComponents = new ArrayList<>();

    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        entityComponents.add(new IWailaCommonRegistration.Registered<>(provider, entityClass));
    }

    public List<IWailaCommonRegistration.Registered<IEntityComponentProvider>> getEntityComponents() {
        return entityComponents;
    }
}
