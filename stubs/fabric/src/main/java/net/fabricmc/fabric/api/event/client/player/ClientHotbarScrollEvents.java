// Stand-in for Fabric API's ClientHotbarScrollEvents: only what this mod calls.
package net.fabricmc.fabric.api.event.client.player;

public class ClientHotbarScrollEvents {
}
