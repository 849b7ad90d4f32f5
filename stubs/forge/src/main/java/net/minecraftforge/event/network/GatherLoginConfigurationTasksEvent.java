// Stand-in for Forge's GatherLoginConfigurationTasksEvent: only what this mod calls.
package net.minecraftforge.event.network;

import net.minecraftforge.eventbus.api.bus.EventBus;

/** Configuration tasks for a connecting client are being gathered. */
public final class GatherLoginConfigurationTasksEvent {
    public static final EventBus<GatherLoginConfigurationTasksEvent> BUS =
            EventBus.create(GatherLoginConfigurationTasksEvent.class);
}
