// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the player's food that
// PlayerActionsTest checks, and sets it, as time spent running about would, so that food can be eaten.
package com.milelor.fwip.fabric;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.food.FoodData;

final class PlayerActionsProbe {
    private static volatile MinecraftServer server;

    private PlayerActionsProbe() {}

    /** Catches the server at its next tick. */
    static void attach() {
        ServerTickEvents.END_SERVER_TICK.register(s -> server = s);
    }

    private static FoodData food() {
        return server.overworld().players().get(0).getFoodData();
    }

    /** The player's food level (0-20). */
    static int foodLevel() {
        return food().getFoodLevel();
    }

    /** Sets the player's food level. */
    static void foodLevel(int level) {
        food().setFoodLevel(level);
    }
}
