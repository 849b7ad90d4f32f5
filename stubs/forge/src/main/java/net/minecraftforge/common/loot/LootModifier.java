// Stand-in for Forge's LootModifier: only what this mod calls.
package net.minecraftforge.common.loot;

public class LootModifier {
}
