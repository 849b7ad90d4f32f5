// Stand-in for WTHIT's IDataProvider: only what this mod calls.
package mcp.mobius.waila.api;

public interface IDataProvider<T> {
}
