// Stand-in for NeoForge's LootTableLoadEvent: only what this mod calls.
package net.neoforged.neoforge.event;

public class LootTableLoadEvent {
}
