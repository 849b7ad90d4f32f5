// Stand-in for Forge's PacketDistributor: only what this mod calls.
package net.minecraftforge.network;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Where a packet goes: one player, the players tracking an entity (and the entity itself), or the server. */
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            player -> packet -> player.connection.send(packet), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
            entity -> packet -> serverLevel(entity).getChunkSource().sendToTrackingPlayers(entity, packet),
            NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
            entity -> packet -> serverLevel(entity).getChunkSource().sendToTrackingPlayersAndSelf(entity, packet),
            NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(
            none -> packet -> Minecraft.getInstance().getConnection().send(packet), NetworkDirection.PLAY_TO_SERVER);

    private final Function<T, Consumer<Packet<?>>> sender;
    private final NetworkDirection direction;

    private PacketDistributor(Function<T, Consumer<Packet<?>>> sender, NetworkDirection direction) {
        this.sender = sender;
        this.direction = direction;
    }

    public PacketTarget with(T target) {
        return new PacketTarget(sender.apply(target), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(sender.apply(null), direction);
    }

    private static ServerLevel serverLevel(Entity entity) {
        if (entity.level() instanceof ServerLevel level) {
            return level;
        }
        throw new IllegalArgumentException("Tracking targets need an entity in a server level: " + entity);
    }

    /** Sends packets travelling in {@code direction} through {@code sender}. */
    public record PacketTarget(Consumer<Packet<?>> sender, NetworkDirection direction) {
        public void send(Packet<?> packet) {
            sender.accept(packet);
        }
    }
}
