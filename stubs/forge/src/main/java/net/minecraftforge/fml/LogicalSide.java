// Stand-in for Forge's LogicalSide: only what this mod calls.
package net.minecraftforge.fml;

/** The logical side code runs on: the client, or the (integrated or dedicated) server. */
public enum LogicalSide {
    CLIENT,
    SERVER
}
