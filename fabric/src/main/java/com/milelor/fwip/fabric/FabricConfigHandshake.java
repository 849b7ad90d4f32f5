/*
 * Runs a version handshake during the configuration phase, before a player enters play. register
 * wires up the payload codecs, the CONFIGURE hook and a reply receiver. configure queues a Task
 * for clients that can receive the handshake payload. Clients that cannot receive it are either
 * disconnected at once or let through. The Task sends the handshake and puts the listener in
 * PENDING, and the reply or the tick timeout, whichever first removes it, decides the outcome.
 * PENDING holds listeners weakly, so a dropped connection's entry can be collected.
 */
package com.milelor.fwip.fabric;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.Handshake;
import com.milelor.fwip.network.payload.HandshakePayload;
import com.milelor.fwip.network.payload.HandshakeReplyPayload;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.FabricServerConfigurationPacketListenerImpl;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.players.NameAndId;

/**
 * 配置阶段的 Fwip 握手：以配置任务的形式排队下发握手包，收到回执或超时后完成任务或断开连接。
 */
final class FabricConfigHandshake {
  /**
   * reply completes the task by this type, so it must match the one Task.type returns.
   */
  static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type("fwip:handshake");

  /** 已发送握手、尚未收到回执的连接。 */
  private static final Set<ServerConfigurationPacketListenerImpl> PENDING =
    Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

  private FabricConfigHandshake() {}

  /**
   * Replies are pushed onto the server's executor rather than handled on the network callback.
   */
  static void register() {
    PayloadTypeRegistry.clientboundConfiguration().register(HandshakePayload.TYPE, HandshakePayload.CODEC);
    PayloadTypeRegistry.serverboundConfiguration().register(HandshakeReplyPayload.TYPE, HandshakeReplyPayload.CODEC);
    ServerConfigurationConnectionEvents.CONFIGURE.register(FabricConfigHandshake::configure);
    ServerConfigurationNetworking.registerGlobalReceiver(HandshakeReplyPayload.TYPE, (payload, context) ->
      context.server().execute(() -> reply(context.packetListener(), payload)));
  }

  private static void configure(ServerConfigurationPacketListenerImpl listener, MinecraftServer server) {
    // canSend is false when the client has no receiver for the handshake channel. Such a client
    // gets no task and continues unless Handshake policy refuses it.
    if (ServerConfigurationNetworking.canSend(listener, HandshakePayload.TYPE)) {
      // 不在这里直接发包，由配置任务下发。
      ((FabricServerConfigurationPacketListenerImpl) listener).addTask(new Task(listener));
    } else if (Handshake.refusesClientWithoutFwip(server, new NameAndId(listener.getOwner()))) {
      listener.disconnect(Handshake.missing());
    }
  }

  private static void reply(ServerConfigurationPacketListenerImpl listener, HandshakeReplyPayload payload) {
    // remove fails if the timeout already handled this listener, if the reply is a duplicate, or
    // if no handshake was started. Each connection therefore gets exactly one outcome.
    if (!PENDING.remove(listener)) {
      return; // 未在等待回执或已处理过，忽略
    }
    // A null refusal means the reported version and protocol are accepted.
    Component refusal = Handshake.refusal(payload.modVersion(), payload.protocol());
    Fwip.LOGGER.debug(
      "Fwip: {} runs Fwip {} (protocol {}): {} in the configuration phase",
      listener.getOwner().name(), payload.modVersion(), payload.protocol(), refusal == null ? "accepted" : "refused"
    );
    // Disconnecting returns before completeTask, so a refused client never finishes configuration.
    if (refusal != null) {
      listener.disconnect(refusal);
      return;
    }
    ((FabricServerConfigurationPacketListenerImpl) listener).completeTask(TYPE);
  }

  private static final class Task implements ConfigurationTask {
    private final ServerConfigurationPacketListenerImpl listener;
    /**
     * This counts down per tick call; with a value of 100, calls 1 to 99 leave 99..1 and the 100th
     * call reaches 0 and times out.
     */
    private int ticksLeft = Handshake.timeoutTicks();

    Task(ServerConfigurationPacketListenerImpl listener) {
      this.listener = listener;
    }

    @Override
    public void start(Consumer<Packet<?>> sender) {
      // The listener is registered as pending before the packet goes out, so the reply handler
      // will find it.
      PENDING.add(listener);
      sender.accept(ServerConfigurationNetworking.createClientboundPacket(
        new HandshakePayload(Handshake.modVersion(), 1)
      ));
    }

    @Override
    public boolean tick() {
      // While time remains, PENDING is left untouched. Once expired, a failed remove means the
      // reply already settled the connection.
      if (--ticksLeft > 0 || !PENDING.remove(listener)) {
        return false; // 未超时，或已被回执处理
      }
      MinecraftServer server = ServerConfigurationNetworking.getServer(listener);
      // On timeout, the same policy as for clients without the channel decides whether to
      // disconnect.
      if (Handshake.refusesClientWithoutFwip(server, new NameAndId(listener.getOwner()))) {
        listener.disconnect(Handshake.missing());
        return false;
      }
      // Returning true here is the only path out of a timeout that keeps the connection.
      return true; // 超时且不拦截时放行
    }

    @Override
    public ConfigurationTask.Type type() {
      return TYPE;
    }
  }
}
