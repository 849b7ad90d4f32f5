// Stand-in for Forge's IGlobalLootModifier: only what this mod calls.
package net.minecraftforge.common.loot;

public class IGlobalLootModifier {
}
