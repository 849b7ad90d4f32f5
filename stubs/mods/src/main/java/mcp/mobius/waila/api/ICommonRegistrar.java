// Stand-in for WTHIT's ICommonRegistrar: only what this mod calls.
package mcp.mobius.waila.api;

public class ICommonRegistrar {
}
