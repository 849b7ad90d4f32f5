package com.milelor.fwip.compat.ldl;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.compat.CompatValues;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.stuck.StuckDart;

import dev.lambdaurora.lambdynlights.api.entity.luminance.EntityLuminance;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The single luminance function Fwip lights entities with: explicit levels from {@link LdlBridge},
 * dart entities in flight, and for living entities the {@code fwip:light} visual from
 * {@link ClientState} plus any stuck darts riding the body (see {@link ClientState#stuck}).
 */
final class FwipLuminance implements EntityLuminance {
    static final FwipLuminance INSTANCE = new FwipLuminance();

    private FwipLuminance() {
    }

    @Override
    public Type type() {
        return FwipDynamicLights.TYPE;
    }

    @Override
    public int getLuminance(ItemLightSourceManager items, Entity entity) {
        // Whenever FwipCompat reports dynamic lights absent, every entity is dark, including ones
        // with explicit levels.
        if (!FwipCompat.isDynamicLightsPresent()) return 0;

        // The explicit level acts as a floor. Dart and visual contributions can only raise it,
        // through max.
        int light = LdlBridge.explicit(entity);

        if (entity instanceof DartEntity dart) {
            light = Math.max(light, dartLight(dart.dartType(), dart.glowingTip()));
        } else if (entity instanceof LivingEntity) {
            // The visual is capped at 15, the highest light level, so a visual of 20 lights at 15.
            light = Math.max(light, Math.min(15, ClientState.visual(entity, "fwip:light")));

            // Stuck darts riding on the body.
            List<StuckDart> stuck = ClientState.stuck(entity);
            for (int i = 0; i < stuck.size(); i++) {
                StuckDart d = stuck.get(i);
                Identifier id = d.dartType();
                // Only ids in the fwip namespace are looked up. Stuck darts from any other
                // namespace add no light.
                DartType t = "fwip".equals(id.getNamespace()) ? DartTypes.byPath(id.getPath()) : null;
                // An ember dart only glows at stage 1.
                if (t == DartTypes.EMBER && d.stage() != 1) t = null;
                // Stuck darts pass no glowing tip, so only the type's own level counts.
                if (t != null) light = Math.max(light, dartLight(t, false));
            }
        }

        return light;
    }

    /** The level a lit dart of this type glows at ({@code 0} = dark). */
    static int dartLight(DartType type, boolean glowingTip) {
        // Tip and type levels combine by max, never by sum. A type other than the three below
        // gives only the tip level.
        int light = glowingTip ? CompatValues.GLOWING_TIP_LIGHT.i() : 0;
        if (type == DartTypes.GLOW) light = Math.max(light, CompatValues.GLOW_DART_LIGHT.i());
        else if (type == DartTypes.EMBER) light = Math.max(light, CompatValues.EMBER_DART_LIGHT.i());
        else if (type == DartTypes.FIREFLY) light = Math.max(light, CompatValues.FIREFLY_DART_LIGHT.i());
        return light;
    }
}
