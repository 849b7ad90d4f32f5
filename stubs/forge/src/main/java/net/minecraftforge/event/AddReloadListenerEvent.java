// Stand-in for Forge's AddReloadListenerEvent: only what this mod calls.
package net.minecraftforge.event;

public class AddReloadListenerEvent {
}
