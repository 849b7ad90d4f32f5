// Stand-in for NeoForge's EventHooks: only what this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;

import org.jspecify.annotations.Nullable;

/** Game checks that mods can hook. */
public final class EventHooks {
    private EventHooks() {}

    /** Whether {@code entity} may change blocks in {@code level}: the level's mobGriefing rule. */
    public static boolean canEntityGrief(ServerLevel level, @Nullable Entity entity) {
        return level.getGameRules().get(GameRules.MOB_GRIEFING);
    }
}
