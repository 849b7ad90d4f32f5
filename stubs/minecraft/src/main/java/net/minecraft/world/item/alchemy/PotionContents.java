// Stand-in for Minecraft's PotionContents: only what this mod calls.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What a potion item holds: a potion kind and any extra effects. */
public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), List.of());
    /** Saved (and given in commands) as {@code {potion:"minecraft:water"}}. */
    public static final Codec<PotionContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            Potion.CODEC.optionalFieldOf("potion").forGetter(PotionContents::potion)
    ).apply(i, potion -> new PotionContents(potion, List.of())));

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), List.of());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().value() == other.value();
    }

    /** The potion's effects, then the extra ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> out = new ArrayList<>();
        potion.ifPresent(p -> p.value().effects().forEach(e -> out.add(new MobEffectInstance(e))));
        out.addAll(customEffects);
        return out;
    }
}
