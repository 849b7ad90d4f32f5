// Stand-in for Forge's NetworkDirection: only what this mod calls.
package net.minecraftforge.network;

public class NetworkDirection {
}
