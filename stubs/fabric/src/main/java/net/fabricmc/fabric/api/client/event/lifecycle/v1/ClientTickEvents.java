// Stand-in for Fabric API's ClientTickEvents: only what this mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientTickEvents {
}
