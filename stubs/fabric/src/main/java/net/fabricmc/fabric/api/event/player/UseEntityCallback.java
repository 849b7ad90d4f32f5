// Stand-in for Fabric API's UseEntityCallback: only what this mod calls.
package net.fabricmc.fabric.api.event.player;

public class UseEntityCallback {
}
