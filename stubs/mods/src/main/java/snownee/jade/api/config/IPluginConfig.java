// Stand-in for Jade's IPluginConfig: only what this mod calls.
package snownee.jade.api.config;

public class IPluginConfig {
}
