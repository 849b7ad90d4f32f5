// Stand-in for Minecraft's PlayerList: only what this mod calls.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.logging.LogUtils;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

/** The players on the server, in joining order. */
public class PlayerList {
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Joins a player: reads what was saved of them (where they were, in which level, what they carried) and places
     * them in that level, gives them a play listener on the connection, adds them to the list and into their level.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        load(player).flatMap(input -> input.read("Dimension", Level.RESOURCE_KEY_CODEC)).ifPresent(dimension -> {
            ServerLevel level = server.getLevel(dimension);
            if (level == null) {
                LOGGER.warn("Unknown respawn dimension {}, defaulting to overworld", dimension.identifier());
                level = server.overworld();
            }
            player.setLevel(level);
        });
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        player.level().addFreshEntity(player);
        sendPlayerPermissionLevel(player);
    }

    /** The file the player's data is kept in: the world's {@code playerdata/<uuid>.dat}. */
    private Path playerFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    /** Reads the player's saved data into them, if the world has any; what was read, or empty. */
    private Optional<ValueInput> load(ServerPlayer player) {
        Path file = playerFile(player);
        if (!Files.exists(file)) return Optional.empty();
        try {
            ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(),
                    NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
            player.load(input);
            return Optional.of(input);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to load player data for {}", player.getGameProfile().name(), e);
            return Optional.empty();
        }
    }

    /** Writes the player's data (position, health, effects, inventory, what the loaders attach) to their file. */
    private void save(ServerPlayer player) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.registryAccess());
        player.saveWithoutId(output);
        Path file = playerFile(player);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(output.buildResult(), file);
        } catch (IOException e) {
            LOGGER.warn("Failed to save player data for {}", player.getGameProfile().name(), e);
        }
    }

    /** Tells the player's client its operator level: an event on the player, 24 plus the level. */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
        int level = player.permissions() instanceof net.minecraft.server.permissions.LevelBasedPermissionSet set
                ? set.level() : 0;
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundEntityEventPacket(player.getId(),
                (byte) (24 + level)));
    }

    /**
     * A player leaves: what there is of them is saved, for when they join again; a vehicle that carries no other player
     * goes out of the world with them, the player gets off and out of their level, and off the list.
     */
    public void remove(ServerPlayer player) {
        save(player);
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
