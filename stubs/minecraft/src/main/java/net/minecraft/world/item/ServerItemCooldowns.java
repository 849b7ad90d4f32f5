// Stand-in for Minecraft's ServerItemCooldowns: a server player's cooldowns, told to its client.
package net.minecraft.world.item;

import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Each cooldown that starts or ends is sent to the player's client. */
public class ServerItemCooldowns extends ItemCooldowns {
    private final ServerPlayer player;

    public ServerItemCooldowns(ServerPlayer player) {
        this.player = player;
    }

    @Override
    protected void onCooldownStarted(Identifier group, int ticks) {
        if (player.connection != null) {
            player.connection.send(new ClientboundCooldownPacket(group, ticks));
        }
    }

    @Override
    protected void onCooldownEnded(Identifier group) {
        if (player.connection != null) {
            player.connection.send(new ClientboundCooldownPacket(group, 0));
        }
    }
}
