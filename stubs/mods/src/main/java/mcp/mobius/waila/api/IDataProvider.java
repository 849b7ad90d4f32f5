// Stand-in for WTHIT's IDataProvider: only what this mod calls.
package mcp.mobius.waila.api;

/** Writes, on the server, the data a tooltip shows for a target. */
public interface IDataProvider<T> {
    void appendData(IDataWriter data, IServerAccessor<T> accessor, IPluginConfig config);
}
