// Stand-in for Forge's ChannelBuilder: only what this mod calls.
package net.minecraftforge.network;

public class ChannelBuilder {
}
