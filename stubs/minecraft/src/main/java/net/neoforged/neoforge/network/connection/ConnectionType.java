// Stand-in for NeoForge's ConnectionType: only what this mod calls. NeoForge patches Minecraft with it, so it ships with the Minecraft stand-in.
package net.neoforged.neoforge.network.connection;

/** What the other side of a connection runs: plain vanilla, or NeoForge. */
public enum ConnectionType {
    OTHER,
    NEOFORGE
}
