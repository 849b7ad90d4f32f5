// Stand-in for Fabric API's UseItemCallback: only what this mod calls.
package net.fabricmc.fabric.api.event.player;

public class UseItemCallback {
}
