// Stand-in for Forge's NetworkContext: only what this mod calls.
package net.minecraftforge.network;

public class NetworkContext {
}
