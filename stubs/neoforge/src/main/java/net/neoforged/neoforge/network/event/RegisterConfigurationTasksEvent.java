// Stand-in for NeoForge's RegisterConfigurationTasksEvent: only what this mod calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;

/** Configuration tasks for a connecting client are being gathered. Posted on the mod bus. */
public class RegisterConfigurationTasksEvent extends Event {
}
