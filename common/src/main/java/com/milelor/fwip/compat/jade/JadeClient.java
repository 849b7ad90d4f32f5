/*
 * Client-side Jade components that draw dart information on an entity's tooltip. StuckDarts gets
 * stuck-dart groups straight from the client entity through DartTooltipsClient and draws a header
 * line followed by one row of item icons. Effects decodes the tag written by
 * FwipJadePlugin.EffectsData and passes it, with the entity, to DartTooltipsClient to build one
 * line per effect. Each component first checks its own CompatValues toggle and adds nothing when
 * it is off.
 */
package com.milelor.fwip.compat.jade;

import com.milelor.fwip.client.compat.DartTooltipsClient;
import com.milelor.fwip.compat.CompatValues;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.compat.tooltip.DartEffectsData;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.JadeUI;

/**
 * Client-only Jade registrations, kept apart from {@link FwipJadePlugin} so
 * client-side Jade UI types stay out of the common plugin class.
 */
final class JadeClient {

    /**
     * Static holder, never instantiated.
     */
    private JadeClient() {
    }

    /**
     * Called from FwipJadePlugin.registerClient; both components are bound to LivingEntity so Jade
     * offers them only for living entities.
     */
    static void register(IWailaClientRegistration registration) {
        registration.registerEntityComponent(StuckDarts.INSTANCE, LivingEntity.class);
        registration.registerEntityComponent(Effects.INSTANCE, LivingEntity.class);
        FwipCompat.activated("jade", "stuck darts + dart effects tooltip");
    }

    /** Client-side: the stuck-dart stacks rendered as Jade item-image lines. */
    enum StuckDarts implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            if (!CompatValues.TOOLTIP_DARTS.on()) {
                return;
            }
            List<DartTooltipsClient.StuckGroup> groups = DartTooltipsClient.stuck(accessor.getEntity());
            // With no groups, nothing is added, so no header with a zero count appears.
            if (groups.isEmpty()) {
                return;
            }
            // The header receives the count that DartTooltipsClient.total computes over all
            // groups.
            tooltip.add(DartTooltipsClient.stuckHeader(DartTooltipsClient.total(groups)));
            // add starts a new tooltip line and append extends the current one, so only the first
            // icon opens a line. Three groups give the header plus one line holding three icons.
            boolean first = true;
            for (DartTooltipsClient.StuckGroup g : groups) {
                if (first) {
                    tooltip.add(JadeUI.item(g.icon()));
                    first = false;
                } else {
                    tooltip.append(JadeUI.item(g.icon()));
                }
            }
        }

        @Override
        public Identifier getUid() {
            return FwipJadePlugin.STUCK;
        }
    }

    /** Client-side: the dart effects on the entity, using the server data. */
    enum Effects implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            if (!CompatValues.TOOLTIP_EFFECTS.on()) {
                return;
            }
            // The server tag is decoded here on the client and combined with the client entity
            // inside DartTooltipsClient.effects.
            List<DartEffectsData.Line> lines =
                    DartTooltipsClient.effects(accessor.getEntity(), DartEffectsData.read(accessor.getServerData()));
            // One tooltip line per effect line; an empty list adds nothing.
            for (DartEffectsData.Line line : lines) {
                tooltip.add(DartTooltipsClient.describe(line));
            }
        }

        @Override
        public Identifier getUid() {
            return FwipJadePlugin.EFFECTS;
        }
    }
}
