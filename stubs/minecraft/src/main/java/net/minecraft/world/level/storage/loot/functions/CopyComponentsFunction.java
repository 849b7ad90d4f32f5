// Stand-in for Minecraft's CopyComponentsFunction: only what this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Copies the listed components of the broken block's block entity onto the stack ("source": "block_entity"). */
public record CopyComponentsFunction(String source, List<DataComponentType<?>> include) implements LootItemFunction {
    public static final MapCodec<CopyComponentsFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("source").forGetter(CopyComponentsFunction::source),
            BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec().listOf().optionalFieldOf("include", List.of())
                    .forGetter(CopyComponentsFunction::include)
    ).apply(i, CopyComponentsFunction::new));

    @Override
    public MapCodec<CopyComponentsFunction> codec() {
        return CODEC;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ItemStack apply(ItemStack stack, LootContext context) {
        BlockEntity be = "block_entity".equals(source) ? context.getOptionalParameter(LootContextParams.BLOCK_ENTITY) : null;
        if (be == null) {
            return stack;
        }
        DataComponentMap components = be.collectComponents();
        // An absent include copies nothing here, while in Minecraft an absent include copies every
        // component; this stub also reads no exclude list or conditions.
        for (DataComponentType<?> type : include) {
            Object value = components.get(type);
            if (value != null) {
                stack.set((DataComponentType<Object>) type, value);
            }
        }
        return stack;
    }
}
