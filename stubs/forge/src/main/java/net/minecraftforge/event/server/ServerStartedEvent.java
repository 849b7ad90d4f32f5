// Stand-in for Forge's ServerStartedEvent: only what this mod calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent {
}
