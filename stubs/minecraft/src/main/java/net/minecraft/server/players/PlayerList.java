// Stand-in for Minecraft's PlayerList: only what this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The players on the server, in joining order. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Joins a player: gives them a play listener on the connection, adds them to the list and into their level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        player.level().addFreshEntity(player);
        sendPlayerPermissionLevel(player);
    }

    /** Tells the player's client its operator level: an event on the player, 24 plus the level. */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
        int level = player.permissions() instanceof net.minecraft.server.permissions.LevelBasedPermissionSet set
                ? set.level() : 0;
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundEntityEventPacket(player.getId(),
                (byte) (24 + level)));
    }

    /**
     * A player leaves: a vehicle that carries no other player goes out of the world with them, the player gets off
     * and out of their level, and off the list.
     */
    public void remove(ServerPlayer player) {
        if (player.isPassenger()) {
            net.minecraft.world.entity.Entity root = player.getRootVehicle();
            if (root.hasExactlyOnePlayerPassenger()) {
                root.setRemoved(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
            }
        }
        player.stopRiding();
        player.level().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        PlayerAdvancements left = advancements.remove(player.getUUID());
        if (left != null) left.stopListening();
    }

    /** The player's advancement progress, kept by their id (made on first use, with the server's advancements). */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements progress = advancements.computeIfAbsent(player.getUUID(),
                id -> new PlayerAdvancements(this, server.getAdvancements(), player));
        progress.setPlayer(player);
        return progress;
    }

    /** Tells every player, and the server's log. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) if (p.connection != null) p.connection.send(packet);
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int distance) {
        this.viewDistance = distance;
    }
}
