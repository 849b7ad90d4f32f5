// Stand-in for Fabric API's ServerLifecycleEvents: only what this mod calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

public class ServerLifecycleEvents {
}
