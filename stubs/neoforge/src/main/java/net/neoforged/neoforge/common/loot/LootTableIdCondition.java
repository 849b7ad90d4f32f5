// Stand-in for NeoForge's LootTableIdCondition: only what this mod calls.
package net.neoforged.neoforge.common.loot;

import net.minecraft.resources.Identifier;

/** Loot table ids as seen by loot conditions. */
public final class LootTableIdCondition {
    /** The id a loot context reports when it was not started from a known table. */
    public static final Identifier UNKNOWN_LOOT_TABLE = Identifier.fromNamespaceAndPath("neoforge", "unknown_loot_table");

    private LootTableIdCondition() {}
}
