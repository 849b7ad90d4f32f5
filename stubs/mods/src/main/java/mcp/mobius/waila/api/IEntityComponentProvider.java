// Stand-in for WTHIT's IEntityComponentProvider: only what this mod calls.
package mcp.mobius.waila.api;

/** Adds body lines to an entity's tooltip. */
public interface IEntityComponentProvider {
    void appendBody(ITooltip tooltip, IEntityAccessor accessor, IPluginConfig config);
}
