// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl: only what this mod calls.
package net.minecraft.server.network;

public class ServerConfigurationPacketListenerImpl {
}
