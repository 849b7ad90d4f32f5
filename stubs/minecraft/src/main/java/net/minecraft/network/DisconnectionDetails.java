// Stand-in for Minecraft's DisconnectionDetails: only what this mod calls.
package net.minecraft.network;

public class DisconnectionDetails {
}
