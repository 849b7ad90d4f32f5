// Stand-in for NeoForge's AddServerReloadListenersEvent: only what this mod calls.
package net.neoforged.neoforge.event;

public class AddServerReloadListenersEvent {
}
