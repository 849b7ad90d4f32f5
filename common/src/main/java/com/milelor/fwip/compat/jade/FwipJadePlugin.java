/*
 * Connects the dart data to Jade's entity tooltips. Common registration installs EffectsData,
 * which writes a living entity's dart effects into the tag Jade carries to the client. Client
 * registration is handed to JadeClient, whose Effects component reads that tag back. The two
 * identifiers are shared with JadeClient, and the server provider and the client effects component
 * both return EFFECTS as their uid.
 */
package com.milelor.fwip.compat.jade;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.compat.tooltip.DartEffectsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Jade plugin. The common side registers the server data provider; client
 * registration is delegated to {@link JadeClient}.
 */
@WailaPlugin("fwip")
public final class FwipJadePlugin implements IWailaPlugin {

    /**
     * STUCK names the client-only stuck-darts component; EFFECTS names both the server provider
     * below and the client effects component.
     */
    static final Identifier STUCK = Fwip.id("stuck_darts");
    static final Identifier EFFECTS = Fwip.id("dart_effects");

    @Override
    public void register(IWailaCommonRegistration registration) {
        FwipCompat.guarded("jade", () -> {
            // Registered against LivingEntity.class, so the provider applies only to living
            // entities and their subclasses.
            registration.registerEntityDataProvider(EffectsData.INSTANCE, LivingEntity.class);
            FwipCompat.activated("jade-server", "dart effects data provider");
        });
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        FwipCompat.guarded("jade", () -> JadeClient.register(registration));
    }

    /** Server-side: sends the dart effects of a living entity to the client. */
    enum EffectsData implements IServerDataProvider<EntityAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, EntityAccessor accessor) {
            // If the entity is not living, the tag is left as it came in.
            if (accessor.getEntity() instanceof LivingEntity living) {
                DartEffectsData.write(data, DartEffectsData.of(living));
            }
        }

        @Override
        public boolean shouldRequestData(EntityAccessor accessor) {
            // Uses the same test as appendServerData, so no server data is requested for entities
            // it would never write to.
            return accessor.getEntity() instanceof LivingEntity;
        }

        @Override
        public Identifier getUid() {
            return EFFECTS;
        }
    }
}
