package com.milelor.fwip.compat.ldl;

import com.mojang.serialization.MapCodec;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.compat.FwipCompat;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;
import dev.lambdaurora.lambdynlights.api.entity.luminance.EntityLuminance;

/**
 * LambDynamicLights entrypoint.
 *
 * What Fwip contributes here:
 *  - a custom {@code fwip:light_source} <b>entity</b> {@link EntityLuminance} ({@link FwipLuminance});
 *  - an {@link LdlBridge} installed as {@link FwipCompat.DynamicLights}, backing explicit entity
 *    levels and free-floating spot lights through the behavior manager handed to this entrypoint.
 */
public final class FwipDynamicLights implements DynamicLightsInitializer {
    /** Registered once; the payload codec is unit — all level state is dynamic. */
    static EntityLuminance.Type TYPE;

    @Override
    public void onInitializeDynamicLights(DynamicLightsContext context) {
        FwipCompat.guarded("lambdynlights", () -> {
            // The type is registered only on the first call, so a later call never registers the
            // same id twice. The bridge below is still replaced on every call, bound to that
            // call's behavior manager.
            if (TYPE == null) {
                TYPE = EntityLuminance.Type.register(Fwip.id("light_source"), MapCodec.unit(FwipLuminance.INSTANCE));
            }
            DynamicLightBehaviorManager behaviors = context.dynamicLightBehaviorManager();
            FwipCompat.setDynamicLights(new LdlBridge(behaviors));
            FwipCompat.activated("lambdynlights", "entity light source fwip:light_source + spot lights");
        });
    }
}
