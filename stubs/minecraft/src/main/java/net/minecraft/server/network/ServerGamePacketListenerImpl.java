// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.common.extensions.IServerCommonPacketListenerExtension;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ServerboundClientInformationPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ServerGamePacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChunkBatchReceivedPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.Relative;

/** The server's side of one player's play connection. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener, IServerCommonPacketListenerExtension {
    // NeoForge's patch: what the client runs (vanilla until told otherwise) and the channels it announced.
    private final Set<Identifier> neoforgeChannels = new HashSet<>();
    private ConnectionType neoforgeConnectionType = ConnectionType.OTHER;

    @Override
    public Set<Identifier> neoforge$channels() {
        return neoforgeChannels;
    }

    @Override
    public ConnectionType getConnectionType() {
        return neoforgeConnectionType;
    }

    @Override
    public void neoforge$setConnectionType(ConnectionType type) {
        neoforgeConnectionType = type;
    }

    /** Ticks a client gets to report it has loaded before it counts as loaded anyway. */
    private static final int CLIENT_LOAD_TIMEOUT = 60;

    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final CommonListenerCookie cookie;
    private final List<ServerGamePacket> received = new ArrayList<>();
    private int clientLoadTimeout = CLIENT_LOAD_TIMEOUT;
    private boolean clientLoaded;
    private float desiredChunksPerTick;
    private int flyingTicks;
    /** Where the client last said, or was told, that its player is; null until its client moves it. */
    private PositionMoveRotation clientPosition;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.cookie = cookie;
        connection.setListener(this);
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Connection getConnection() {
        return connection;
    }

    public CommonListenerCookie cookie() {
        return cookie;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
        server.getPlayerList().remove(player);
    }

    public boolean hasClientLoaded() {
        return clientLoaded;
    }

    /** The connection's tick, which the server's network runs for each connected client: the player's own tick. */
    public void tick() {
        player.doTick();
    }

    /** Counts down the load timeout; when it runs out the client counts as loaded. */
    public void tickClientLoadTimeout() {
        if (!clientLoaded && --clientLoadTimeout <= 0) clientLoaded = true;
    }

    public void handleChunkBatchReceived(ServerboundChunkBatchReceivedPacket packet) {
        desiredChunksPerTick = packet.desiredChunksPerTick();
    }

    public float desiredChunksPerTick() {
        return desiredChunksPerTick;
    }

    /** The player closed the menu's screen: the menu closes (the client needs no word back). */
    @Override
    public void handleContainerClose(net.minecraft.network.protocol.game.ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }

    /** A command the player's client sent runs as the player's, with its feedback to them (the server logs it). */
    @Override
    public void handleChatCommand(net.minecraft.network.protocol.game.ServerboundChatCommandPacket packet) {
        server.sendSystemMessage(Component.literal(player.getGameProfile().name() + " issued server command: /"
                + packet.command()));
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/" + packet.command());
    }

    /** Moves the player and tells its client at once, so a move it sent from before does not undo this one. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
        resetFlyingTicks();
        if (clientPosition != null) clientPosition = PositionMoveRotation.of(player);
        send(ClientboundEntityPositionSyncPacket.of(player));
    }

    /** Moves the player; the listed parts are taken as offsets from where the player is. */
    public void teleport(PositionMoveRotation target, Set<Relative> relatives) {
        double x = target.position().x + (relatives.contains(Relative.X) ? player.getX() : 0.0);
        double y = target.position().y + (relatives.contains(Relative.Y) ? player.getY() : 0.0);
        double z = target.position().z + (relatives.contains(Relative.Z) ? player.getZ() : 0.0);
        float yRot = target.yRot() + (relatives.contains(Relative.Y_ROT) ? player.getYRot() : 0.0F);
        float xRot = target.xRot() + (relatives.contains(Relative.X_ROT) ? player.getXRot() : 0.0F);
        teleport(x, y, z, yRot, xRot);
    }

    public void resetFlyingTicks() {
        flyingTicks = 0;
    }

    /** The player's clicks and keys are acted on; any other packet is kept. */
    @Override
    public void handlePacket(ServerGamePacket packet) {
        if (packet instanceof ServerboundUseItemPacket use) {
            handleUseItem(use);
        } else if (packet instanceof ServerboundUseItemOnPacket useOn) {
            ItemStack stack = player.getItemInHand(useOn.hand());
            player.gameMode.useItemOn(player, player.level(), stack, useOn.hand(), useOn.hit());
        } else if (packet instanceof ServerboundPlayerActionPacket action
                && action.action() == ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM) {
            player.releaseUsingItem();
        } else if (packet instanceof ServerboundInteractPacket interact) {
            handleInteract(interact);
        } else if (packet instanceof ServerboundPlayerInputPacket input) {
            player.setLastClientInput(input.input());
            player.setShiftKeyDown(input.input().shift());
        } else if (packet instanceof ServerboundMovePlayerPacket move) {
            handleMovePlayer(move);
        } else if (packet instanceof ServerboundPlayerAbilitiesPacket abilities) {
            player.getAbilities().flying = abilities.isFlying() && player.getAbilities().mayfly;
        } else if (packet instanceof ServerboundSwingPacket swing) {
            player.swing(swing.hand());
        } else if (packet instanceof ServerboundClientInformationPacket info) {
            player.updateOptions(info.information());
        } else if (packet instanceof ServerboundSetCarriedItemPacket carried) {
            if (player.getInventory().getSelectedSlot() != carried.slot()) player.stopUsingItem();
            player.getInventory().setSelectedSlot(carried.slot());
        } else {
            received.add(packet);
        }
    }

    /**
     * The client moved its player: the server puts it there (a rider only turns: its mount carries it), a fall ends
     * where it lands, and the blocks passed act on it at its next tick.
     */
    private void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.setYHeadRot(packet.yRot());
        if (!player.isPassenger()) {
            double dy = packet.y() - player.getY();
            player.setPos(packet.x(), packet.y(), packet.z());
            player.setOnGround(packet.onGround());
            player.doCheckFallDamage(dy, packet.onGround());
        }
        clientPosition = PositionMoveRotation.of(player);
    }

    /**
     * Whether the server moved or turned the player away from where its client has it; the client is then to be
     * told (and that is where it has it next).
     */
    public boolean movedByServer() {
        PositionMoveRotation now = PositionMoveRotation.of(player);
        if (clientPosition != null && now.position().equals(clientPosition.position())
                && now.yRot() == clientPosition.yRot() && now.xRot() == clientPosition.xRot()) {
            return false;
        }
        if (clientPosition != null) clientPosition = now;
        return true;
    }

    /** The player turns as the client looked, then uses the hand's item. */
    private void handleUseItem(ServerboundUseItemPacket packet) {
        ItemStack stack = player.getItemInHand(packet.hand());
        if (stack.isEmpty()) {
            return;
        }
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        InteractionResult result = player.gameMode.useItem(player, player.level(), stack, packet.hand());
        if (result instanceof InteractionResult.Success success && success.swingSource() == InteractionResult.SwingSource.SERVER) {
            player.swing(packet.hand());
        }
    }

    /** A hit or a right-click on an entity of the player's level (a player does not hit itself, nor items). */
    private void handleInteract(ServerboundInteractPacket packet) {
        Entity target = player.level().getEntity(packet.entityId());
        player.setShiftKeyDown(packet.usingSecondaryAction());
        if (target == null) {
            return;
        }
        if (!packet.attack()) {
            player.interactOn(target, packet.hand(), packet.location());
        } else if (target != player && !(target instanceof ItemEntity) && !(target instanceof ExperienceOrb)) {
            player.attack(target);
        }
    }

    /** Packets the client sent that were not handled on their own, oldest first. */
    public List<ServerGamePacket> received() {
        return received;
    }

    @Override
    public PacketFlow flow() {
        return PacketFlow.SERVERBOUND;
    }

    @Override
    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }
}
