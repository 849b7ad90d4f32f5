// Stand-in for NeoForge's ServerStoppingEvent: only what this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
