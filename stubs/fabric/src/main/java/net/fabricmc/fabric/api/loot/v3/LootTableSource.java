// Stand-in for Fabric API's LootTableSource: only what this mod calls.
package net.fabricmc.fabric.api.loot.v3;

/** Where a loaded loot table came from. */
public enum LootTableSource {
    VANILLA,
    MOD,
    DATA_PACK
}
