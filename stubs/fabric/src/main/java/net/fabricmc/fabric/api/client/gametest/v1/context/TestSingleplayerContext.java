// Stand-in for Fabric API's TestSingleplayerContext: only what this mod calls.
package net.fabricmc.fabric.api.client.gametest.v1.context;

/** A singleplayer world open for a client game test; closing it leaves and deletes the world. */
public interface TestSingleplayerContext extends AutoCloseable {
    @Override
    void close();
}
