// Stand-in for Minecraft's LootParams: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** The level and the named values a loot roll is made with. */
public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParams.Param<?>, Object> params;
    private final float luck;

    private LootParams(ServerLevel level, Map<LootContextParams.Param<?>, Object> params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public float getLuck() {
        return luck;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParameter(LootContextParams.Param<T> param) {
        T v = (T) params.get(param);
        // A missing parameter throws IllegalArgumentException in this stub, unlike Minecraft,
        // which throws NoSuchElementException.
        if (v == null) {
            throw new IllegalArgumentException("No parameter " + param.name());
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(LootContextParams.Param<T> param) {
        return (T) params.get(param);
    }

    public boolean hasParameter(LootContextParams.Param<?> param) {
        return params.containsKey(param);
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParams.Param<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(LootContextParams.Param<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParams.Param<T> param, T value) {
            if (value == null) {
                params.remove(param);
            } else {
                params.put(param, value);
            }
            return this;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** Checks the values against the set: every required one given, none outside it. */
        public LootParams create(LootContextParamSets.ParamSet set) {
            for (LootContextParams.Param<?> p : set.required()) {
                if (!params.containsKey(p)) {
                    throw new IllegalArgumentException("Missing required parameter " + p.name() + " for " + set.name());
                }
            }
            for (LootContextParams.Param<?> p : params.keySet()) {
                if (!set.allowed().contains(p)) {
                    throw new IllegalArgumentException("Parameter " + p.name() + " not allowed in " + set.name());
                }
            }
            return new LootParams(level, Map.copyOf(params), luck);
        }
    }
}
