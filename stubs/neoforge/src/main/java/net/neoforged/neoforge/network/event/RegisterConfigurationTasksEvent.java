// Stand-in for NeoForge's RegisterConfigurationTasksEvent: only what this mod calls.
package net.neoforged.neoforge.network.event;

public class RegisterConfigurationTasksEvent {
}
