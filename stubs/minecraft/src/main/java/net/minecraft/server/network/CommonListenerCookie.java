// Stand-in for Minecraft's CommonListenerCookie: only what this mod calls.
package net.minecraft.server.network;

public class CommonListenerCookie {
}
