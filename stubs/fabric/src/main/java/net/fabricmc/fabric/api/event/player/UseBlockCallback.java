// Stand-in for Fabric API's UseBlockCallback: only what this mod calls.
package net.fabricmc.fabric.api.event.player;

public class UseBlockCallback {
}
