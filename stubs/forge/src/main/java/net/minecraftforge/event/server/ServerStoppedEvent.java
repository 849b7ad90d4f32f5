// Stand-in for Forge's ServerStoppedEvent: only what this mod calls.
package net.minecraftforge.event.server;

public class ServerStoppedEvent {
}
