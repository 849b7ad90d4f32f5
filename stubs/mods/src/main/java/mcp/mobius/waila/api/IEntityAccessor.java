// Stand-in for WTHIT's IEntityAccessor: only what this mod calls.
package mcp.mobius.waila.api;

public class IEntityAccessor {
}
