// Stand-in for Minecraft's PlayerTrigger: only what this mod calls.
package net.minecraft.advancements.triggers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/** A trigger whose instances have no conditions: each firing completes the player's open criteria of it. */
public class PlayerTrigger implements CriterionTrigger<PlayerTrigger.TriggerInstance> {
    private final Map<PlayerAdvancements, Set<Listener<TriggerInstance>>> players = new IdentityHashMap<>();

    @Override
    public void addPlayerListener(PlayerAdvancements advancements, Listener<TriggerInstance> listener) {
        players.computeIfAbsent(advancements, a -> new LinkedHashSet<>()).add(listener);
    }

    @Override
    public void removePlayerListener(PlayerAdvancements advancements, Listener<TriggerInstance> listener) {
        Set<Listener<TriggerInstance>> listeners = players.get(advancements);
        if (listeners != null && listeners.remove(listener) && listeners.isEmpty()) players.remove(advancements);
    }

    @Override
    public void removePlayerListeners(PlayerAdvancements advancements) {
        players.remove(advancements);
    }

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /** Completes the player's open criteria of this trigger (every instance matches). */
    public void trigger(ServerPlayer player) {
        PlayerAdvancements advancements = player.getAdvancements();
        Set<Listener<TriggerInstance>> listeners = players.get(advancements);
        if (listeners == null) return;
        for (Listener<TriggerInstance> listener : new ArrayList<>(listeners)) {
            listener.run(advancements);
        }
    }

    /** An instance: no conditions. */
    public record TriggerInstance() {
        public static final Codec<TriggerInstance> CODEC = MapCodec.unit(TriggerInstance::new).codec();
    }
}
