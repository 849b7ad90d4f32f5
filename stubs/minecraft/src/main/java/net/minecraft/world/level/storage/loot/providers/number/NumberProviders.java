// Stand-in for Minecraft's NumberProviders: only what this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;

/** Number providers as data: a plain number, or {"type": "minecraft:constant"|"minecraft:uniform", ...}. */
public final class NumberProviders {
    private static final Map<String, MapCodec<? extends NumberProvider>> TYPES = new LinkedHashMap<>();
    /** Reads and writes through {@link #CODEC} (which is built after the types that nest it). */
    private static final Codec<NumberProvider> SELF = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, NumberProvider input) {
            return CODEC.encodeStart(ops, input);
        }

        @Override
        public <T> DataResult<NumberProvider> parse(DynamicOps<T> ops, T input) {
            return CODEC.parse(ops, input);
        }
    };

    static {
        // Only constant and uniform exist here; binomial, score and other types give an error in
        // this stub, unlike Minecraft, which registers them.
        TYPES.put("minecraft:constant", Codec.FLOAT.fieldOf("value").xmap(ConstantValue::new, ConstantValue::value));
        TYPES.put("minecraft:uniform", com.mojang.serialization.codecs.RecordCodecBuilder.<UniformGenerator>mapCodec(i -> i.group(
                SELF.fieldOf("min").forGetter(UniformGenerator::min),
                SELF.fieldOf("max").forGetter(UniformGenerator::max)
        ).apply(i, UniformGenerator::new)));
    }

    public static final Codec<NumberProvider> CODEC = Codec.either(Codec.FLOAT,
            Codec.STRING.<NumberProvider>dispatch("type", NumberProviders::typeOf, NumberProviders::codecOf)).xmap(
                    e -> e.map(ConstantValue::new, p -> p),
                    p -> p instanceof ConstantValue c ? Either.left(c.value()) : Either.right(p));

    private NumberProviders() {
    }

    private static String typeOf(NumberProvider p) {
        return p instanceof UniformGenerator ? "minecraft:uniform" : "minecraft:constant";
    }

    private static MapCodec<? extends NumberProvider> codecOf(String type) {
        String id = type.contains(":") ? type : "minecraft:" + type;
        MapCodec<? extends NumberProvider> codec = TYPES.get(id);
        return codec != null ? codec : new MapCodec<NumberProvider>() {
            @Override
            public <T> DataResult<NumberProvider> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.error(() -> "Unknown number provider type " + type);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(NumberProvider input, DynamicOps<T> ops, Map<String, T> prefix) {
                return DataResult.error(() -> "Unknown number provider type " + type);
            }
        };
    }
}
