// Stand-in for Jade's IPluginConfig: only what this mod calls.
package snownee.jade.api.config;

/** The plugin options in force while a tooltip is built. */
public final class IPluginConfig {
}
