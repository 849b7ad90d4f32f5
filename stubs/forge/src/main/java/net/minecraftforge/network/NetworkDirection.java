// Stand-in for Forge's NetworkDirection: only what this mod calls.
package net.minecraftforge.network;

/** Which way a play packet travels. */
public enum NetworkDirection {
    PLAY_TO_CLIENT,
    PLAY_TO_SERVER
}
