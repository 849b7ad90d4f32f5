// Stand-in for NeoForge's AddClientReloadListenersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.neoforge.event.SortedReloadListenerEvent;

/** Client resources are about to (re)load; listeners added here run with them. Posted on the mod bus. */
public class AddClientReloadListenersEvent extends SortedReloadListenerEvent {
}
