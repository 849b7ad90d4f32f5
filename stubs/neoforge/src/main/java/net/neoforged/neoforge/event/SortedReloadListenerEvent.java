// Stand-in for NeoForge's SortedReloadListenerEvent: only what this mod calls.
package net.neoforged.neoforge.event;

public class SortedReloadListenerEvent {
}
