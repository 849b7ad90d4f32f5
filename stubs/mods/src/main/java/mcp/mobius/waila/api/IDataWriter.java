// Stand-in for WTHIT's IDataWriter: only what this mod calls.
package mcp.mobius.waila.api;

public class IDataWriter {
}
