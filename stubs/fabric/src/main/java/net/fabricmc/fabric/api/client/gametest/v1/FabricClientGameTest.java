// Stand-in for Fabric API's FabricClientGameTest: only what this mod calls.
package net.fabricmc.fabric.api.client.gametest.v1;

public interface FabricClientGameTest {
}
