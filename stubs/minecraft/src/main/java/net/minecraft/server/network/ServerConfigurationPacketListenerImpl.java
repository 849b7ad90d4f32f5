// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl: only what this mod calls.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;

/** The server's side of a connection in its configuration phase: runs its tasks one at a time. */
public class ServerConfigurationPacketListenerImpl implements ServerCommonPacketListener {
    private final MinecraftServer server;
    private final Connection connection;
    private final CommonListenerCookie cookie;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private final Queue<ServerboundCustomPayloadPacket> received = new ArrayDeque<>();
    private ConfigurationTask current;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.cookie = cookie;
        connection.setListener(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameProfile getOwner() {
        return cookie.gameProfile();
    }

    public Connection getConnection() {
        return connection;
    }

    public void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    /** Ends the running task if it is of this type. */
    public void completeTask(ConfigurationTask.Type type) {
        if (current != null && current.type().equals(type)) current = null;
    }

    /** Starts the next task when none runs; ticks the running one. True once no task is left. */
    public boolean tick() {
        if (current == null && !tasks.isEmpty()) {
            current = tasks.poll();
            current.start(connection::send);
        } else if (current != null && current.tick()) {
            current = null;
        }
        return current == null && tasks.isEmpty();
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        received.add(packet);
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
