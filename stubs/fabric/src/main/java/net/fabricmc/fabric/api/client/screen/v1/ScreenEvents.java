// Stand-in for Fabric API's ScreenEvents: only what this mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

public class ScreenEvents {
}
