// Stand-in for Minecraft's VillagerData: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A villager's profession and its level (1 to 5). */
public record VillagerData(Holder<VillagerProfession> profession, int level) {
    public static final int MIN_VILLAGER_LEVEL = 1;
    public static final int MAX_VILLAGER_LEVEL = 5;

    /** As saved: {"profession": id, "level": 1..5} (other keys are left out). */
    public static final Codec<VillagerData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.comapFlatMap(id -> BuiltInRegistries.VILLAGER_PROFESSION.get(id)
                            .<DataResult<Holder<VillagerProfession>>>map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Unknown profession: " + id)),
                    holder -> holder.unwrapKey().orElseThrow().identifier())
                    .optionalFieldOf("profession", BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE))
                    .forGetter(VillagerData::profession),
            Codec.INT.optionalFieldOf("level", MIN_VILLAGER_LEVEL).forGetter(VillagerData::level)
    ).apply(i, (profession, level) -> new VillagerData(profession, level).withLevel(level)));

    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(profession, level);
    }

    public VillagerData withProfession(HolderGetter.Provider registries, ResourceKey<VillagerProfession> profession) {
        return withProfession(registries.lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(profession));
    }

    /**
     * Minecraft's withLevel keeps the level as given; this stub clamps it to 1 to 5, so 7 becomes
     * 5 and 0 becomes 1.
     */
    public VillagerData withLevel(int level) {
        return new VillagerData(profession, Math.max(MIN_VILLAGER_LEVEL, Math.min(MAX_VILLAGER_LEVEL, level)));
    }
}
