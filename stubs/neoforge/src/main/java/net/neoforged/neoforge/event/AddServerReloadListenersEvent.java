// Stand-in for NeoForge's AddServerReloadListenersEvent: only what this mod calls.
package net.neoforged.neoforge.event;

/** Server data is about to (re)load; listeners added here run with it. */
public class AddServerReloadListenersEvent extends SortedReloadListenerEvent {
}
