// Stand-in for Fabric API's LevelRenderContext: only what this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

/** What a level render callback gets; this mod reads nothing from it. */
public interface LevelRenderContext {
}
