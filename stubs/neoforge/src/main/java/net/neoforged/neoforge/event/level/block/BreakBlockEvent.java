// Stand-in for NeoForge's BreakBlockEvent: only what this mod calls.
package net.neoforged.neoforge.event.level.block;

public class BreakBlockEvent {
}
