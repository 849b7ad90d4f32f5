// Stand-in for WTHIT's IServerAccessor: only what this mod calls.
package mcp.mobius.waila.api;

public class IServerAccessor<T> {
}
