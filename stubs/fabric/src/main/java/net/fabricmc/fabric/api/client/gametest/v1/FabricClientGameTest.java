// Stand-in for Fabric API's FabricClientGameTest: only what this mod calls.
package net.fabricmc.fabric.api.client.gametest.v1;

import net.fabricmc.fabric.api.client.gametest.v1.context.ClientGameTestContext;

/** A client game test entrypoint: drives the client through {@code context}. */
@FunctionalInterface
public interface FabricClientGameTest {
    void runTest(ClientGameTestContext context);
}
