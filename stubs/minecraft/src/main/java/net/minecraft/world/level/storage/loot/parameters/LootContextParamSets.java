// Stand-in for Minecraft's LootContextParamSets: only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** Which parameters a kind of loot roll must be given (required) and may be given (allowed). */
public final class LootContextParamSets {
    public static final ParamSet CHEST = new ParamSet("chest", Set.of(LootContextParams.ORIGIN),
            Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY, LootContextParams.ATTACKING_ENTITY));
    public static final ParamSet BLOCK = new ParamSet("block",
            Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL),
            Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL,
                    LootContextParams.THIS_ENTITY, LootContextParams.BLOCK_ENTITY, LootContextParams.EXPLOSION_RADIUS));
    public static final ParamSet VILLAGER_TRADE = new ParamSet("villager_trade", Set.of(LootContextParams.ORIGIN),
            Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY));
    public static final ParamSet ENTITY = new ParamSet("entity",
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE),
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE,
                    LootContextParams.ATTACKING_ENTITY, LootContextParams.DIRECT_ATTACKING_ENTITY));

    private LootContextParamSets() {
    }

    /** The set named in a loot table's "type" ("minecraft:chest", ...), or null when unknown. */
    public static ParamSet byName(String id) {
        String name = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        for (ParamSet set : new ParamSet[]{CHEST, BLOCK, ENTITY, VILLAGER_TRADE}) {
            if (set.name().equals(name)) {
                return set;
            }
        }
        return null;
    }

    public record ParamSet(String name, Set<LootContextParams.Param<?>> required,
            Set<LootContextParams.Param<?>> allowed) {
    }
}
