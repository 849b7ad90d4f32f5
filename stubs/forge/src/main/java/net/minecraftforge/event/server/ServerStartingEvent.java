// Stand-in for Forge's ServerStartingEvent: only what this mod calls.
package net.minecraftforge.event.server;

public class ServerStartingEvent {
}
