// Stand-in for NeoForge's AddClientReloadListenersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class AddClientReloadListenersEvent {
}
