// Stand-in for Minecraft's VillagerData: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/** A villager's profession and its level (1 to 5). */
public record VillagerData(Holder<VillagerProfession> profession, int level) {
    public static final int MIN_VILLAGER_LEVEL = 1;
    public static final int MAX_VILLAGER_LEVEL = 5;

    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(profession, level);
    }

    public VillagerData withProfession(HolderGetter.Provider registries, ResourceKey<VillagerProfession> profession) {
        return withProfession(registries.lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(profession));
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(profession, Math.max(MIN_VILLAGER_LEVEL, Math.min(MAX_VILLAGER_LEVEL, level)));
    }
}
