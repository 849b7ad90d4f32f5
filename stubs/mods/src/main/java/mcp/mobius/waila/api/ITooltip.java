// Stand-in for WTHIT's ITooltip: only what this mod calls.
package mcp.mobius.waila.api;

public class ITooltip {
}
