// Stand-in for WTHIT's IEntityComponentProvider: only what this mod calls.
package mcp.mobius.waila.api;

public interface IEntityComponentProvider {
}
