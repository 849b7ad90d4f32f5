// Stand-in for JEI's IRecipeManager: only what this mod calls.
package mezz.jei.api.recipe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeRegistration;

/** The recipes shown, per recipe type, with the ones hidden at runtime. */
public final class IRecipeManager {
    private final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<IRecipeType<?>, List<Object>> hidden = new LinkedHashMap<>();

    public IRecipeManager(IRecipeRegistration registration) {
        registration.getAllRecipes().forEach((type, list) -> recipes.put(type, new ArrayList<>(list)));
    }

    public <T> void hideRecipes(IRecipeType<T> type, Collection<T> toHide) {
        List<Object> list = hidden.computeIfAbsent(type, t -> new ArrayList<>());
        for (T recipe : toHide) {
            if (!list.contains(recipe)) list.add(recipe);
        }
    }

    public <T> void unhideRecipes(IRecipeType<T> type, Collection<T> toShow) {
        List<Object> list = hidden.get(type);
        if (list != null) list.removeAll(toShow);
    }

    public <T> Lookup<T> createRecipeLookup(IRecipeType<T> type) {
        return new Lookup<>(type);
    }

    /** A query over one type's recipes; hidden ones are left out unless asked for. */
    public final class Lookup<T> {
        private final IRecipeType<T> type;
        private boolean includeHidden;

        private Lookup(IRecipeType<T> type) {
            this.type = type;
        }

        public Lookup<T> includeHidden() {
            includeHidden = true;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Stream<T> get() {
            List<Object> hiddenOfType = hidden.getOrDefault(type, List.of());
            return recipes.getOrDefault(type, List.of()).stream()
                    .filter(r -> includeHidden || !hiddenOfType.contains(r))
                    .map(r -> (T) r);
        }
    }
}
