package com.milelor.fwip.compat.wthit;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.compat.tooltip.DartEffectsData;

import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IDataProvider;
import mcp.mobius.waila.api.IDataWriter;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.IServerAccessor;
import mcp.mobius.waila.api.IWailaCommonPlugin;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * WTHIT common side: registers the per-feature config toggles and, on the server, the
 * {@link IDataProvider} that writes the {@code fwip:} effect list into the entity's synced data tag
 * via {@link DartEffectsData}.
 */
public final class FwipWthitCommon implements IWailaCommonPlugin {
    static final Identifier STUCK = Fwip.id("stuck_darts");
    static final Identifier EFFECTS = Fwip.id("dart_effects");

    @Override
    public void register(ICommonRegistrar registrar) {
        FwipCompat.guarded("wthit", () -> {
            // Both toggles default to on. The client reads them by these same ids.
            registrar.localConfig(STUCK, true);
            registrar.localConfig(EFFECTS, true);
            // The provider covers living entities, the same class the client body is registered
            // for.
            registrar.entityData(EffectsData.INSTANCE, LivingEntity.class);
            // This label differs from the client's "wthit", so the two sides show up separately
            // when activated.
            FwipCompat.activated("wthit-server", "dart effects data provider");
        });
    }

    enum EffectsData implements IDataProvider<LivingEntity> {
        INSTANCE;

        @Override
        public void appendData(IDataWriter data, IServerAccessor<LivingEntity> accessor, IPluginConfig config) {
            LivingEntity target = accessor.getTarget();
            // A null target writes nothing, so the client reads null rather than an empty list.
            if (target != null) DartEffectsData.write(data.raw(), DartEffectsData.of(target));
        }
    }
}
