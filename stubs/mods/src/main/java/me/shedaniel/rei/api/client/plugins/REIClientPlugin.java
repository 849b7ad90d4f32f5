// Stand-in for REI's REIClientPlugin: only what this mod calls.
package me.shedaniel.rei.api.client.plugins;

public interface REIClientPlugin {
}
