/*
 * Adds two blocks to the WTHIT body of a living entity's tooltip on the client: the darts stuck in
 * it, as a total header plus one icon per group, and its fwip effect lines. Effects come from
 * DartTooltipsClient.effects, given the live entity and the list that DartEffectsData.read decodes
 * from the data tag written on the server by FwipWthitCommon. Each block appears only when its
 * global compat toggle and its matching WTHIT local config key are both on.
 */
package com.milelor.fwip.compat.wthit;

import com.milelor.fwip.client.compat.DartTooltipsClient;
import com.milelor.fwip.compat.CompatValues;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.compat.tooltip.DartEffectsData;

import java.util.ArrayList;
import java.util.List;

import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.IEntityAccessor;
import mcp.mobius.waila.api.IEntityComponentProvider;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.ITooltip;
import mcp.mobius.waila.api.IWailaClientPlugin;
import mcp.mobius.waila.api.component.ItemListComponent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * WTHIT client side: renders the shared stuck-darts + dart-effects lines in an entity tooltip.
 * Reads the live stuck set via {@link DartTooltipsClient#stuck(Entity)} and the effects together
 * with the server's synced data tag.
 */
public final class FwipWthitClient implements IWailaClientPlugin {
    @Override
    public void register(IClientRegistrar registrar) {
        // The activation notice is in the same guarded lambda after registrar.body, so it is
        // reached only if the body registration did not throw.
        FwipCompat.guarded("wthit", () -> {
            registrar.body(Body.INSTANCE, LivingEntity.class);
            FwipCompat.activated("wthit", "stuck darts + dart effects tooltip");
        });
    }

    enum Body implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendBody(ITooltip tooltip, IEntityAccessor accessor, IPluginConfig config) {
            Entity entity = accessor.getEntity();

            if (CompatValues.TOOLTIP_DARTS.on() && config.getBoolean(FwipWthitCommon.STUCK)) {
                List<DartTooltipsClient.StuckGroup> groups = DartTooltipsClient.stuck(entity);
                // With no groups, neither the header nor an empty icon row is added.
                if (!groups.isEmpty()) {
                    tooltip.addLine(DartTooltipsClient.stuckHeader(DartTooltipsClient.total(groups)));
                    // One icon per group, in group order; the header above gives the total across
                    // all groups.
                    List<ItemStack> icons = new ArrayList<>(groups.size());
                    for (DartTooltipsClient.StuckGroup g : groups) icons.add(g.icon());
                    tooltip.addLine(new ItemListComponent(icons));
                }
            }

            if (CompatValues.TOOLTIP_EFFECTS.on() && config.getBoolean(FwipWthitCommon.EFFECTS)) {
                // read returns null when the tag has no fwip_effects key, and that null is passed
                // to effects unchanged.
                List<DartEffectsData.Line> lines = DartTooltipsClient.effects(entity,
                        DartEffectsData.read(accessor.getData().raw()));
                for (DartEffectsData.Line line : lines) tooltip.addLine(DartTooltipsClient.describe(line));
            }
        }
    }
}
