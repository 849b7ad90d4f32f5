// Stand-in for Fabric API's ServerLivingEntityEvents: only what this mod calls.
package net.fabricmc.fabric.api.entity.event.v1;

public class ServerLivingEntityEvents {
}
