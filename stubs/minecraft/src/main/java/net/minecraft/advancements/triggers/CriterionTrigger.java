// Stand-in for Minecraft's CriterionTrigger: only what this mod calls.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.PlayerAdvancements;

/**
 * Something that happens to a player and can complete advancement criteria: each player's open criteria of this
 * trigger listen to it, and a firing that matches an instance's conditions completes that criterion.
 */
public interface CriterionTrigger<T> {
    void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener);

    void removePlayerListener(PlayerAdvancements advancements, Listener<T> listener);

    void removePlayerListeners(PlayerAdvancements advancements);

    /** How an instance's "conditions" are read. */
    Codec<T> codec();

    /** One open criterion of one advancement: its instance, and what completing it awards. */
    record Listener<T>(T trigger, AdvancementHolder advancement, String criterion) {
        public void run(PlayerAdvancements advancements) {
            advancements.award(advancement, criterion);
        }
    }
}
