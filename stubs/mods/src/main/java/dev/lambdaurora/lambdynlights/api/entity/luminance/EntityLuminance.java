// Stand-in for LambDynamicLights's EntityLuminance: only what this mod calls.
package dev.lambdaurora.lambdynlights.api.entity.luminance;

import com.mojang.serialization.MapCodec;

import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Gives the light level of an entity. */
public interface EntityLuminance {
    Type type();

    int getLuminance(ItemLightSourceManager itemLightSourceManager, Entity entity);

    /** A registered kind of luminance, with the codec of its settings. */
    final class Type {
        private static final Map<Identifier, Type> REGISTRY = new LinkedHashMap<>();

        private final Identifier id;
        private final MapCodec<? extends EntityLuminance> codec;

        private Type(Identifier id, MapCodec<? extends EntityLuminance> codec) {
            this.id = id;
            this.codec = codec;
        }

        public static Type register(Identifier id, MapCodec<? extends EntityLuminance> codec) {
            Type type = new Type(id, codec);
            REGISTRY.put(id, type);
            return type;
        }

        public static Map<Identifier, Type> registry() {
            return REGISTRY;
        }

        public Identifier id() {
            return id;
        }

        public MapCodec<? extends EntityLuminance> codec() {
            return codec;
        }
    }
}
