// Stand-in for Jade's start-up and its HUD tooltip: what it does with the plugins it finds.
package snownee.jade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.IElement;

import standin.mods.Hosts;

/**
 * Jade's part, once it has found its plugins (each loader finds them its own way): at start every plugin registers
 * its common side (server data providers), and on the client its client side (tooltip components); each client tick
 * Jade traces what the player looks at and, for an entity, builds its tooltip: the name, then the server data its
 * providers write for that entity on the server (sent along, as Jade's request does), then the lines its components
 * add. The tooltip is printed when it appears or changes.
 */
public final class Jade {
    private static final List<IWailaPlugin> PLUGINS = new ArrayList<>();
    private static final IWailaCommonRegistration COMMON = new IWailaCommonRegistration();
    private static final IWailaClientRegistration CLIENT = new IWailaClientRegistration();

    private Jade() {}

    /** The common side of every plugin found. */
    public static void register(List<IWailaPlugin> plugins) {
        for (IWailaPlugin plugin : plugins) {
            int before = COMMON.getEntityDataProviders().size();
            plugin.register(COMMON);
            List<String> what = new ArrayList<>();
            for (var registered : COMMON.getEntityDataProviders().subList(before, COMMON.getEntityDataProviders().size())) {
                what.add("server data " + registered.provider().getUid() + " for "
                        + registered.entityClass().getSimpleName());
            }
            Hosts.report("Jade", "plugin " + plugin.getClass().getName() + " (common): "
                    + (what.isEmpty() ? "nothing" : String.join(", ", what)));
            PLUGINS.add(plugin);
        }
    }

    /** The client side of every plugin found (the same plugin objects). */
    public static void registerClient() {
        for (IWailaPlugin plugin : PLUGINS) {
            int before = CLIENT.getEntityComponents().size();
            plugin.registerClient(CLIENT);
            List<String> what = new ArrayList<>();
            for (var registered : CLIENT.getEntityComponents().subList(before, CLIENT.getEntityComponents().size())) {
                what.add("component " + registered.provider().getUid() + " for "
                        + registered.entityClass().getSimpleName());
            }
            Hosts.report("Jade", "plugin " + plugin.getClass().getName() + " (client): "
                    + (what.isEmpty() ? "nothing" : String.join(", ", what)));
        }
    }

    /** One client tick: the tooltip of the entity the player looks at, printed when it changed. */
    public static void tick(Minecraft minecraft) {
        Entity target = minecraft.player == null ? null
                : Hosts.lookedAt(minecraft, Math.max(minecraft.player.blockInteractionRange(),
                        minecraft.player.entityInteractionRange()));
        if (target == null) {
            Hosts.showWhileChanged("Jade", null);
            return;
        }
        CompoundTag data = new CompoundTag();
        Entity onServer = Hosts.onServer(minecraft, target);
        if (onServer != null) {
            for (var registered : COMMON.getEntityDataProviders()) {
                IServerDataProvider<EntityAccessor> provider = registered.provider();
                EntityAccessor accessor = new EntityAccessor(onServer, data);
                if (registered.entityClass().isInstance(onServer) && provider.shouldRequestData(accessor)) {
                    provider.appendServerData(data, accessor);
                }
            }
        }
        ITooltip tooltip = new ITooltip();
        tooltip.add(target.getDisplayName());
        EntityAccessor accessor = new EntityAccessor(target, data);
        for (var registered : CLIENT.getEntityComponents()) {
            IEntityComponentProvider component = registered.provider();
            if (registered.entityClass().isInstance(target)) component.appendTooltip(tooltip, accessor, new IPluginConfig());
        }
        List<String> lines = new ArrayList<>();
        for (List<Object> line : tooltip.getLines()) {
            List<Object> parts = new ArrayList<>();
            for (Object part : line) parts.add(part instanceof IElement element ? element.getItem() : part);
            lines.add(Hosts.text(parts));
        }
        Hosts.showWhileChanged("Jade", String.join(" | ", lines));
    }
}
