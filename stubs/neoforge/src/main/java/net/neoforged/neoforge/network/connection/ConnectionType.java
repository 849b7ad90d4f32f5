// Stand-in for NeoForge's ConnectionType: only what this mod calls.
package net.neoforged.neoforge.network.connection;

public class ConnectionType {
}
