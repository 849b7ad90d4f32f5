// Stand-in for WTHIT's IWailaClientPlugin: only what this mod calls.
package mcp.mobius.waila.api;

public interface IWailaClientPlugin {
    void register(IClientRegistrar registrar);
}
