// Stand-in for NeoForge's LootTableIdCondition: only what this mod calls.
package net.neoforged.neoforge.common.loot;

public class LootTableIdCondition {
}
