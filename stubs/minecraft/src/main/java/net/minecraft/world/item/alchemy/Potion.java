// Stand-in for Minecraft's Potion: only what this mod calls.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;

/** A kind of potion: its name and the effects it gives. */
public record Potion(String name, List<MobEffectInstance> effects) {
    /** A registered potion by its id ({@code minecraft:water}). */
    public static final Codec<Holder<Potion>> CODEC = BuiltInRegistries.POTION.byNameCodec()
            .xmap(BuiltInRegistries.POTION::wrapAsHolder, Holder::value);

    static {
        // The registry is filled by Potions, as Minecraft's bootstrap does before anything reads a potion.
        Potions.bootstrap();
    }
}
