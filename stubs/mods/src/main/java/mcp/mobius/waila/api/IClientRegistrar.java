// Stand-in for WTHIT's IClientRegistrar: only what this mod calls.
package mcp.mobius.waila.api;

public class IClientRegistrar {
}
