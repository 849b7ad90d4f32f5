// Stand-in for Minecraft's Potions: only what this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** The potions the mod names, registered in the potion registry. */
public final class Potions {
    public static final Holder<Potion> WATER = register(new Potion("water", List.of()));
    public static final Holder<Potion> FIRE_RESISTANCE = register(new Potion("fire_resistance",
            List.of(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 3600))));
    public static final Holder<Potion> WEAKNESS = register(new Potion("weakness",
            List.of(new MobEffectInstance(MobEffects.WEAKNESS, 1800))));
    public static final Holder<Potion> SLOWNESS = register(new Potion("slowness",
            List.of(new MobEffectInstance(MobEffects.SLOWNESS, 1800))));

    private Potions() {
    }

    /** Loading this class registers the potions. */
    static void bootstrap() {
    }

    private static Holder<Potion> register(Potion potion) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(potion.name()), potion);
    }
}
