// Stand-in for Fabric API's ClientPlayConnectionEvents: only what this mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

public class ClientPlayConnectionEvents {
}
