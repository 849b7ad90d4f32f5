// Stand-in for Minecraft's LootItemFunctions: only what this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The game's loot function types, registered by id, and functions as data: {"function": type id, ...}. */
public final class LootItemFunctions {
    public static final MapCodec<SetItemCountFunction> SET_COUNT = register("set_count", SetItemCountFunction.CODEC);
    public static final MapCodec<CopyComponentsFunction> COPY_COMPONENTS = register("copy_components", CopyComponentsFunction.CODEC);

    public static final Codec<LootItemFunction> ROOT_CODEC = BuiltInRegistries.LOOT_FUNCTION_TYPE.byNameCodec()
            .<LootItemFunction>dispatch("function", LootItemFunction::codec, c -> c);

    private LootItemFunctions() {
    }

    private static <T extends LootItemFunction> MapCodec<T> register(String name, MapCodec<T> codec) {
        return Registry.register(BuiltInRegistries.LOOT_FUNCTION_TYPE, name, codec);
    }
}
