// Stand-in for REI's REICommonPlugin: only what this mod calls.
package me.shedaniel.rei.api.common.plugins;

public interface REICommonPlugin {
}
