// Stand-in for Minecraft's Potion: only what this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

/** A kind of potion: its name and the effects it gives. */
public record Potion(String name, List<MobEffectInstance> effects) {
}
