// Stand-in for Minecraft's Advancement: only what this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * An advancement: its parent, its display (one without is hidden), its criteria by name, and the requirements
 * (every group must have one criterion done; by default each criterion is a group of its own).
 */
public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display,
        Map<String, Criterion<?>> criteria, List<List<String>> requirements) {
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            DisplayInfo.CODEC.optionalFieldOf("display").forGetter(Advancement::display),
            Codec.unboundedMap(Codec.STRING, Criterion.CODEC).fieldOf("criteria").forGetter(Advancement::criteria),
            Codec.STRING.listOf().listOf().optionalFieldOf("requirements").forGetter(a -> Optional.of(a.requirements()))
    ).apply(i, (parent, display, criteria, requirements) -> new Advancement(parent, display, criteria,
            requirements.orElseGet(() -> eachAlone(criteria)))));

    private static List<List<String>> eachAlone(Map<String, Criterion<?>> criteria) {
        List<List<String>> out = new ArrayList<>();
        for (String name : criteria.keySet()) out.add(List.of(name));
        return out;
    }

    /** The advancement's title in square brackets (its id when it has no display). */
    public static Component name(AdvancementHolder advancement) {
        Component title = advancement.value().display().map(DisplayInfo::title)
                .orElseGet(() -> Component.literal(advancement.id().toString()));
        return Component.translatable("chat.square_brackets", title);
    }
}
