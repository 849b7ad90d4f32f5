// Stand-in for Jade's IEntityComponentProvider: only what this mod calls.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

import snownee.jade.api.config.IPluginConfig;

/** Adds lines to an entity's tooltip. */
public interface IEntityComponentProvider {
    void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config);

    Identifier getUid();
}
