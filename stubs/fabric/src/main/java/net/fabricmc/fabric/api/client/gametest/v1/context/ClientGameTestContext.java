// Stand-in for Fabric API's ClientGameTestContext: only what this mod calls.
package net.fabricmc.fabric.api.client.gametest.v1.context;

public class ClientGameTestContext {
}
