// Stand-in for Minecraft's PoiTypes: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;

public class PoiTypes {
    private static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("point_of_interest_type"));

    public static final ResourceKey<PoiType> HOME = key("home");
    public static final ResourceKey<PoiType> MEETING = key("meeting");

    /** The types with their holders, in the order a block is matched against them. */
    static final List<Holder<PoiType>> ALL = List.of(
        new Holder.Reference<>(HOME, new PoiType(state -> state.getBlock() instanceof BedBlock, 1, 1)),
        new Holder.Reference<>(MEETING, new PoiType(state -> state.is(Blocks.BELL), 32, 6)));

    private static ResourceKey<PoiType> key(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }
}
