// Stand-in for NeoForge's ServerStartingEvent: only what this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent {
}
