// Stand-in for WTHIT's IPluginConfig: only what this mod calls.
package mcp.mobius.waila.api;

public class IPluginConfig {
}
