// Stand-in for Minecraft's LootItemFunction: only what this mod calls.
package net.minecraft.world.level.storage.loot.functions;

public interface LootItemFunction {
}
