// Stand-in for Fabric API's ServerPlayerEvents: only what this mod calls.
package net.fabricmc.fabric.api.entity.event.v1;

public class ServerPlayerEvents {
}
