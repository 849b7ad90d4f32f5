package com.milelor.fwip.forge;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipCommon;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;

/**
 * Forge event bridge. Translates Forge lifecycle/player/entity/level events into the
 * loader-agnostic {@link FwipCommon} hub methods.
 *
 * <p>Player notifiers ({@code onPlayerJoin/Leave/Respawn/startTracking}) take a concrete
 * {@code ServerPlayer}; the player events carry {@code Player}, so each handler narrows with a
 * pattern match and skips when the player is not server-side.
 */
final class FwipForgeEvents {

    /**
     * The server a {@link FwipCommon#onServerStarting} notification was already dispatched for.
     * If the started event arrives for a server without a prior starting notification, the
     * starting notification is sent there first, once.
     */
    private static @Nullable MinecraftServer startingRanFor = null;

    private FwipForgeEvents() {
    }

    static void register() {
        // Server lifecycle bridges.
        ServerStartingEvent.BUS.addListener(e -> {
            // Recorded before notifying, so the started listener knows this server has already had
            // its starting call.
            startingRanFor = e.getServer();
            FwipCommon.onServerStarting(e.getServer());
        });
        ServerStartedEvent.BUS.addListener(e -> {
            // Identity check. A server whose starting event was not seen gets onServerStarting,
            // then onServerStarted. The hub therefore always sees starting before started, once
            // per server.
            if (startingRanFor != e.getServer()) {
                // Starting was not seen for this server: send the missed notification first.
                startingRanFor = e.getServer();
                FwipCommon.onServerStarting(e.getServer());
            }

            FwipCommon.onServerStarted(e.getServer());
        });
        ServerStoppingEvent.BUS.addListener(e -> FwipCommon.onServerStopping(e.getServer()));
        ServerStoppedEvent.BUS.addListener(e -> {
            FwipCommon.onServerStopped(e.getServer());

            // Cleared after stop, so the next server is compared against nothing.
            startingRanFor = null;
        });

        // Per-tick bridges.
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> FwipCommon.onServerTickEnd(e.server()));
        TickEvent.LevelTickEvent.Post.BUS.addListener(e -> {
            // Level ticks fire on both sides; only server levels reach the hub.
            if (e.side() == LogicalSide.SERVER && e.level() instanceof ServerLevel level) {
                FwipCommon.onLevelTickEnd(level);
            }
        });

        // Server data bridges.
        RegisterCommandsEvent.BUS.addListener(e ->
                FwipCommon.onRegisterCommands(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection()));
        // Every listener the hub holds is added on each reload. The map keys are not used here.
        AddReloadListenerEvent.BUS.addListener(e ->
                FwipCommon.serverReloadListeners().values().forEach(e::addListener));

        // Player bridges.
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
            // A player that is not a ServerPlayer is skipped, so the hub only sees server players.
            if (e.getEntity() instanceof ServerPlayer player) {
                FwipCommon.onPlayerJoin(player);
            }
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                FwipCommon.onPlayerLeave(player);
            }
        });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                FwipCommon.onPlayerRespawn(player, e.isEndConquered());
            }
        });
        PlayerEvent.StartTracking.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                FwipCommon.onStartTracking(e.getTarget(), player);
            }
        });

        // Entity load/unload (cancellable).
        EntityJoinLevelEvent.BUS.addListener(e ->
                !FwipCommon.onEntityJoinLevel(e.getEntity(), e.getLevel(), e.loadedFromDisk()));
        // Join above reaches the hub on both sides and is cancelled when the hub returns false.
        // Leave is forwarded only on the server and cannot cancel.
        EntityLeaveLevelEvent.BUS.addListener(e -> {
            if (!e.getLevel().isClientSide()) {
                FwipCommon.onEntityLeaveLevel(e.getEntity(), e.getLevel());
            }
        });

        // Living death / drops.
        LivingDeathEvent.BUS.addListener(e -> !e.getEntity().level().isClientSide()
                && !FwipCommon.onLivingDeath(e.getEntity(), e.getSource()));
        // Death above is cancelled only on the server, when the hub returns false. For drops, the
        // hub gets the event's own drop collection to edit.
        LivingDropsEvent.BUS.addListener(e -> {
            if (!e.getEntity().level().isClientSide()) {
                FwipCommon.onLivingDrops(e.getEntity(), e.getSource(), e.getDrops());
            }
        });

        // Brain target chain.
        LivingChangeTargetEvent.BUS.addListener(FwipForgeEvents::onChangeTarget);

        // Entity teleport (cancellable).
        EntityTeleportEvent.EntityRandom.BUS.addListener(e -> !e.getEntity().level().isClientSide()
                && !FwipCommon.onEntityTeleport(e.getEntity(), e.getTargetX(), e.getTargetY(), e.getTargetZ()));

        // Item use start (cancellable) and finish.
        LivingEntityUseItemEvent.Start.BUS.addListener(e -> {
            // Returning true cancels the use. The client side is never cancelled.
            LivingEntity user = e.getEntity();
            if (user.level().isClientSide()) {
                return false;
            }
            // The hand is inferred by identity. Only the exact main-hand stack object counts as
            // MAIN_HAND, so an equal but distinct stack maps to OFF_HAND.
            InteractionHand hand = user.getItemInHand(InteractionHand.MAIN_HAND) == e.getItem()
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            return !FwipCommon.onItemUseStart(user, e.getItem(), hand);
        });
        LivingEntityUseItemEvent.Finish.BUS.addListener(e -> {
            if (!e.getEntity().level().isClientSide()) {
                FwipCommon.onItemUseFinish(e.getEntity(), e.getItem());
            }
        });

        // Item click + block use. The hub returns an InteractionResult when consumed and null when
        // the vanilla pipeline should continue; the result is only set when the event is cancelled.
        PlayerInteractEvent.RightClickItem.BUS.addListener(e -> {
            // This has no side check, so the hub is called on client and server alike.
            InteractionResult r = FwipCommon.onItemRightClick(e.getEntity(), e.getItemStack(), e.getHand());
            // Null means not consumed: the event stays uncancelled and vanilla handling continues.
            if (r == null) {
                return false;
            }
            e.setCancellationResult(r);
            return true;
        });
        PlayerInteractEvent.RightClickBlock.BUS.addListener(e -> {
            InteractionResult r = FwipCommon.onUseItemOnBlock(e.getEntity(), e.getHand(), e.getHitVec());
            if (r == null) {
                return false;
            }
            e.setCancellationResult(r);
            return true;
        });

        // Entity interact (server side only; PASS leaves the event uncancelled).
        PlayerInteractEvent.EntityInteractSpecific.BUS.addListener(e -> {
            Player player = e.getEntity();
            if (player.level().isClientSide()) {
                return false;
            }
            InteractionResult r = FwipCommon.onEntityInteract(player, e.getTarget(), e.getHand());
            // Here PASS, not null, is the signal for "not consumed".
            if (r == InteractionResult.PASS) {
                return false;
            }
            e.setCancellationResult(r);
            return true;
        });

        // Block break and chunk lifecycle, server levels only.
        BlockEvent.BreakEvent.BUS.addListener(e -> {
            // A break that is already denied never reaches the hub. Non-server levels and
            // non-ServerPlayer breakers are also skipped.
            if (e.getResult().isDenied() || !(e.getLevel() instanceof ServerLevel level)
                    || !(e.getPlayer() instanceof ServerPlayer player)) {
                return;
            }

            // A false from the hub denies the break. A true leaves the result as it was.
            if (!FwipCommon.onBlockBreak(level, player, e.getPos(), e.getState())) {
                e.setResult(Result.DENY);
            }
        });
        ChunkEvent.Load.BUS.addListener(e -> {
            if (e.getLevel() instanceof ServerLevel level) {
                FwipCommon.onChunkLoad(level, e.getChunk());
            }
        });
        ChunkEvent.Unload.BUS.addListener(e -> {
            if (e.getLevel() instanceof ServerLevel level) {
                FwipCommon.onChunkUnload(level, e.getChunk());
            }
        });
        // This runs on both sides. A false from the hub cancels the explosion.
        ExplosionEvent.Start.BUS.addListener(e -> !FwipCommon.onExplosionStart(e.getLevel(), e.getExplosion()));

        // Loot: append the extra Fwip pools to each loaded table.
        LootTableLoadEvent.BUS.addListener(FwipForgeEvents::onLootTableLoad);
    }

    /** Brain-target chain, threaded through Forge's LivingChangeTargetEvent. */
    private static boolean onChangeTarget(LivingChangeTargetEvent e) {
        // Returning true cancels the target change. The client side is left untouched.
        if (e.getEntity().level().isClientSide()) {
            return false;
        }

        @Nullable LivingEntity proposed = e.getNewTarget();
        @Nullable LivingEntity result = FwipCommon.onChangeTarget(e.getEntity(), proposed);
        // Identity check: if the hub returns the same object, the event is left as it was.
        if (result == proposed) {
            return false;
        }

        // A null result on a behavior target cancels the event; otherwise the new target is applied.
        if (result == null && e.getTargetType() == LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET) {
            return true;
        }

        // Any other replacement is written back as the new target, including null on a
        // non-behavior target.
        e.setNewTarget(result);
        return false;
    }

    /** Loot-table injection keyed by the table's resource key. */
    private static void onLootTableLoad(LootTableLoadEvent e) {
        LootTable table = e.getTable();
        // Without a table there is nothing to append to.
        if (table == null) {
            return;
        }

        // Hub pools go after the table's own pools, in the order the hub returns them.
        for (LootPool pool : FwipCommon.extraLootPools(ResourceKey.create(Registries.LOOT_TABLE, e.getName()),
                lootRegistries())) {
            table.addPool(pool);
        }
    }

    /** The registries loot entries resolve against: the bound loading context, else the live server. */
    private static HolderLookup.Provider lootRegistries() {
        // A bound loading context takes precedence over the live server.
        HolderLookup.Provider captured = ForgeLootContext.current();
        if (captured != null) {
            return captured;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            return server.registryAccess();
        }

        // No loading context and no live server: build against the static registries.
        Fwip.LOGGER.debug("Fwip loot pools built against the static registries only (no loading context)");
        // The last fallback lets pools still be built, but only the contents of the built-in
        // registries are visible.
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }
}
