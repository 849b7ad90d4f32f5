// Stand-in for Minecraft's PlayerAdvancements: only what this mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/**
 * One player's progress on each advancement the server loaded: every criterion not yet done listens to its trigger,
 * and the criterion that completes an advancement has chat announce it (when its display and the game rule say so).
 */
public class PlayerAdvancements {
    private final PlayerList playerList;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(PlayerList playerList, ServerAdvancementManager manager, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
        for (AdvancementHolder advancement : manager.getAllAdvancements()) {
            AdvancementProgress p = getOrStartProgress(advancement);
            advancement.value().criteria().forEach((name, criterion) -> {
                if (!p.isDone() && !p.isCriterionDone(name)) listen(advancement, name, criterion);
            });
        }
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(a.value().requirements());
            return p;
        });
    }

    /** Marks the criterion done; true when it was not. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        Criterion<?> done = advancement.value().criteria().get(criterion);
        if (done != null) unlisten(advancement, criterion, done);
        if (!wasDone && p.isDone()) {
            advancement.value().criteria().forEach((name, other) -> unlisten(advancement, name, other));
            advancement.value().display().filter(d -> d.shouldAnnounceChat() && player.level().getGameRules()
                    .get(net.minecraft.world.level.gamerules.GameRules.SHOW_ADVANCEMENT_MESSAGES)).ifPresent(display ->
                    playerList.broadcastSystemMessage(display.type().createAnnouncement(advancement, player), false));
        }
        return true;
    }

    /** The player left: no trigger listens for them any more. */
    public void stopListening() {
        for (CriterionTrigger<?> trigger : BuiltInRegistries.TRIGGER_TYPE) trigger.removePlayerListeners(this);
    }

    private <T> void listen(AdvancementHolder advancement, String name, Criterion<T> criterion) {
        criterion.trigger().addPlayerListener(this,
                new CriterionTrigger.Listener<>(criterion.triggerInstance(), advancement, name));
    }

    private <T> void unlisten(AdvancementHolder advancement, String name, Criterion<T> criterion) {
        criterion.trigger().removePlayerListener(this,
                new CriterionTrigger.Listener<>(criterion.triggerInstance(), advancement, name));
    }
}
