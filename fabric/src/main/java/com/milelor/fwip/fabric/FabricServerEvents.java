/*
 * Forwards Fabric server callbacks to FwipCommon and adapts each callback's arguments and return
 * contract. This covers lifecycle, tick, command, connection, respawn, entity, interaction,
 * block-break, chunk and loot events. The class holds no state. FwipFabric.onInitialize calls
 * register and registerServerReloadListeners once each. Common-layer null results on item and
 * block use become PASS, client-side entity use always passes, and only server levels with server
 * players can have block breaking vetoed.
 */
package com.milelor.fwip.fabric;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.fabric.platform.FabricFwipEvents;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.storage.loot.LootPool;

/**
 * 把 Fabric 的生命周期与游戏事件接到 {@link FwipCommon}。
 */
final class FabricServerEvents {
  /** 排在默认阶段之后的 respawn 事件阶段。 */
  private static final Identifier LATE_PHASE = Fwip.id("after_fabric");

  private FabricServerEvents() {}

  static void register() {
    ServerLifecycleEvents.SERVER_STARTING.register(FwipCommon::onServerStarting);
    ServerLifecycleEvents.SERVER_STARTED.register(FwipCommon::onServerStarted);
    ServerLifecycleEvents.SERVER_STOPPING.register(FwipCommon::onServerStopping);
    ServerLifecycleEvents.SERVER_STOPPED.register(FwipCommon::onServerStopped);

    ServerTickEvents.END_SERVER_TICK.register(FwipCommon::onServerTickEnd);
    ServerTickEvents.END_LEVEL_TICK.register(FwipCommon::onLevelTickEnd);

    CommandRegistrationCallback.EVENT.register(FwipCommon::onRegisterCommands);

    // JOIN and DISCONNECT pass only the player; the packet sender and server arguments are
    // dropped.
    ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> FwipCommon.onPlayerJoin(handler.getPlayer()));
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> FwipCommon.onPlayerLeave(handler.getPlayer()));
    // This ordering makes LATE_PHASE listeners run after every default-phase AFTER_RESPAWN
    // listener. As a result, onPlayerRespawn sees the new player after those handlers have changed
    // it.
    ServerPlayerEvents.AFTER_RESPAWN.addPhaseOrdering(Event.DEFAULT_PHASE, LATE_PHASE);
    // Only the new player and the alive flag reach the common layer; the old player object is
    // ignored.
    ServerPlayerEvents.AFTER_RESPAWN.register(LATE_PHASE, (oldPlayer, newPlayer, alive) ->
      FwipCommon.onPlayerRespawn(newPlayer, alive));

    EntityTrackingEvents.START_TRACKING.register(FwipCommon::onStartTracking);
    // The boolean from onEntityJoinLevel decides whether the entity is allowed to load; the spawn
    // type is not forwarded.
    ServerEntityEvents.ALLOW_LOAD.register((entity, level, spawnType, fromDisk) ->
      FwipCommon.onEntityJoinLevel(entity, level, fromDisk));
    ServerEntityEvents.ENTITY_UNLOAD.register(FwipCommon::onEntityLeaveLevel);
    // Returning false from ALLOW_DEATH cancels the death; the damage amount is not forwarded.
    ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) ->
      FwipCommon.onLivingDeath(entity, source));

    // 通用层返回 null 时按 PASS 处理。
    UseItemCallback.EVENT.register((player, level, hand) -> {
      InteractionResult result = FwipCommon.onItemRightClick(player, player.getItemInHand(hand), hand);
      return result == null ? InteractionResult.PASS : result;
    });
    UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
      // While FabricFwipEvents.probing is set, block use passes straight through and the common
      // layer is never called.
      if (FabricFwipEvents.probing) return InteractionResult.PASS;
      InteractionResult result = FwipCommon.onUseItemOnBlock(player, hand, hitResult);
      return result == null ? InteractionResult.PASS : result;
    });
    UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) ->
      // 客户端直接放行，判定在服务端
      level.isClientSide() ? InteractionResult.PASS : FwipCommon.onEntityInteract(player, entity, hand));

    // BEFORE allows the break on true. Any non-server level or non-server player allows it
    // outright, so only the server-side case reaches onBlockBreak.
    PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) ->
      !(level instanceof ServerLevel serverLevel)
        || !(player instanceof ServerPlayer serverPlayer)
        || FwipCommon.onBlockBreak(serverLevel, serverPlayer, pos, state));

    // The generated flag is dropped, so freshly generated and loaded-from-disk chunks are handled
    // alike.
    ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> FwipCommon.onChunkLoad(level, chunk));
    ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> FwipCommon.onChunkUnload(level, chunk));

    LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
      List<LootPool> extra = FwipCommon.extraLootPools(key, registries);
      // The builder is left untouched when the common layer adds no pools.
      if (!extra.isEmpty()) {
        tableBuilder.pools(extra);
      }
    });
    // unwrapKey is empty for direct, unregistered holders, so only loot tables with a registry key
    // reach onLootGenerated.
    LootTableEvents.MODIFY_DROPS.register((holder, context, drops) -> holder.unwrapKey()
      .ifPresent(key -> FwipCommon.onLootGenerated(key, context, drops)));
  }

  /** 把通用层的服务端重载监听器注册到 Fabric。 */
  static void registerServerReloadListeners() {
    // SERVER_DATA ties these listeners to data pack reloads on the server.
    ResourceLoader resources = ResourceLoader.get(PackType.SERVER_DATA);
    // Each map key is the identifier Fabric registers that listener under.
    for (var entry : FwipCommon.serverReloadListeners().entrySet()) {
      resources.registerReloadListener(entry.getKey(), entry.getValue());
    }
  }
}
