// Stand-in for Minecraft's LootContextParamSets: only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** Which parameters a kind of loot roll must be given (required) and may be given (allowed). */
public final class LootContextParamSets {
    public static final ParamSet CHEST = new ParamSet("chest", Set.of(LootContextParams.ORIGIN),
            Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY, LootContextParams.ATTACKING_ENTITY));
    public static final ParamSet ENTITY = new ParamSet("entity",
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE),
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE,
                    LootContextParams.ATTACKING_ENTITY, LootContextParams.DIRECT_ATTACKING_ENTITY));

    private LootContextParamSets() {
    }

    public record ParamSet(String name, Set<LootContextParams.Param<?>> required,
            Set<LootContextParams.Param<?>> allowed) {
    }
}
