// Stand-in for WTHIT's IWailaCommonPlugin: only what this mod calls.
package mcp.mobius.waila.api;

public interface IWailaCommonPlugin {
    void register(ICommonRegistrar registrar);
}
