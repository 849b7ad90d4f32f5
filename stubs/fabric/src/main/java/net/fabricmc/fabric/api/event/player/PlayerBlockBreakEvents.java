// Stand-in for Fabric API's PlayerBlockBreakEvents: only what this mod calls.
package net.fabricmc.fabric.api.event.player;

public class PlayerBlockBreakEvents {
}
