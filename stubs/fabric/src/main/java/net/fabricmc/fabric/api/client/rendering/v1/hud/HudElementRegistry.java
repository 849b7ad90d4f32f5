// Stand-in for Fabric API's HudElementRegistry: only what this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class HudElementRegistry {
}
