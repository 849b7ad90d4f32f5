// Stand-in for Forge's LootTableLoadEvent: only what this mod calls.
package net.minecraftforge.event;

public class LootTableLoadEvent {
}
