// Stand-in for Fabric API's TestWorldBuilder: only what this mod calls.
package net.fabricmc.fabric.api.client.gametest.v1.context;

/** Builds a singleplayer world for a client game test. */
public interface TestWorldBuilder {
    /** Creates the world and joins it. */
    TestSingleplayerContext create();
}
