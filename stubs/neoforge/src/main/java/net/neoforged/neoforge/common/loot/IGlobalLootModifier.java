// Stand-in for NeoForge's IGlobalLootModifier: only what this mod calls.
package net.neoforged.neoforge.common.loot;

public class IGlobalLootModifier {
}
