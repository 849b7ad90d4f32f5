// Stand-in for Minecraft's SuggestionProviders: only what this mod calls.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Completion providers shared between commands. */
public class SuggestionProviders {
    /** The ids of the entity types that can be summoned. */
    public static final SuggestionProvider<SharedSuggestionProvider> SUMMONABLE_ENTITIES = (context, builder) -> {
        List<Identifier> ids = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (BuiltInRegistries.ENTITY_TYPE.getValue(id).canSummon()) ids.add(id);
        }
        return SharedSuggestionProvider.suggestResource(ids, builder);
    };

    private SuggestionProviders() {}

    /** Lets a provider written for any suggestion source serve a narrower source type. */
    @SuppressWarnings("unchecked")
    public static <S extends SharedSuggestionProvider> SuggestionProvider<S> cast(
            SuggestionProvider<SharedSuggestionProvider> provider) {
        return (SuggestionProvider<S>) (SuggestionProvider<?>) provider;
    }
}
