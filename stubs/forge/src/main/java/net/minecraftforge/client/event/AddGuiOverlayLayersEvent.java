// Stand-in for Forge's AddGuiOverlayLayersEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class AddGuiOverlayLayersEvent {
}
