// Stand-in for Minecraft's Potions: only what this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** The potions the mod names. */
public final class Potions {
    public static final Holder<Potion> WATER = Holder.direct(new Potion("water", List.of()));
    public static final Holder<Potion> FIRE_RESISTANCE = Holder.direct(new Potion("fire_resistance",
            List.of(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 3600))));
    public static final Holder<Potion> WEAKNESS = Holder.direct(new Potion("weakness",
            List.of(new MobEffectInstance(MobEffects.WEAKNESS, 1800))));
    public static final Holder<Potion> SLOWNESS = Holder.direct(new Potion("slowness",
            List.of(new MobEffectInstance(MobEffects.SLOWNESS, 1800))));

    private Potions() {
    }
}
