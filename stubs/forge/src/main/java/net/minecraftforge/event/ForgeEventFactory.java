// Stand-in for Forge's ForgeEventFactory: only what this mod calls.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;

import org.jspecify.annotations.Nullable;

/** Game checks that mods can hook. */
public final class ForgeEventFactory {
    private ForgeEventFactory() {}

    /** Whether {@code entity} may change blocks in {@code level}: the level's mobGriefing rule. */
    public static boolean getMobGriefingEvent(ServerLevel level, @Nullable Entity entity) {
        return level.getGameRules().get(GameRules.MOB_GRIEFING);
    }
}
