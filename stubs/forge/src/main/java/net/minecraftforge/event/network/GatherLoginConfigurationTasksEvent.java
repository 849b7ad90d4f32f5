// Stand-in for Forge's GatherLoginConfigurationTasksEvent: only what this mod calls.
package net.minecraftforge.event.network;

public class GatherLoginConfigurationTasksEvent {
}
