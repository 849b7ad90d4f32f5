// Stand-in for NeoForge's LootModifier: only what this mod calls.
package net.neoforged.neoforge.common.loot;

public class LootModifier {
}
