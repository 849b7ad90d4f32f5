// Stand-in for Forge's ServerStoppingEvent: only what this mod calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
