// Stand-in for NeoForge's ServerStoppedEvent: only what this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
