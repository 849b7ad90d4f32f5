// Stand-in for Fabric API's TestSingleplayerContext: only what this mod calls.
package net.fabricmc.fabric.api.client.gametest.v1.context;

public class TestSingleplayerContext {
}
