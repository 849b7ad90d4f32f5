// Stand-in for Forge's RegisterClientReloadListenersEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class RegisterClientReloadListenersEvent {
}
