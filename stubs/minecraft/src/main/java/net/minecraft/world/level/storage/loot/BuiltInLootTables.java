// Stand-in for Minecraft's BuiltInLootTables: only what this mod calls.
package net.minecraft.world.level.storage.loot;

public class BuiltInLootTables {
}
