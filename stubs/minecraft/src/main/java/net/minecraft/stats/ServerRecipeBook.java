// Stand-in for Minecraft's ServerRecipeBook: only what this mod calls.
package net.minecraft.stats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** A player's recipe book; sending it to the client is recorded. */
public class ServerRecipeBook {
    private final List<ServerPlayer> sentTo = new ArrayList<>();

    public void sendInitialRecipeBook(ServerPlayer player) {
        sentTo.add(player);
    }

    /** The players it was sent to, oldest first. */
    public List<ServerPlayer> sentTo() {
        return sentTo;
    }
}
