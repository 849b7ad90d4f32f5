/*
 * Registers one game-bus listener per supported NeoForge event and turns each one into a call on
 * FwipCommon. Each listener pulls the event's facts, passes them in, and maps the answer back onto
 * the event. A false result cancels the event, a null or non-PASS interaction result cancels it
 * with that result, and a changed value is written back. Most listeners return early on the client
 * side or on non-server levels. Damage, knockback and loot table loading are handled in private
 * helper methods. Events posted through OwnEvents are recognised by identity and skipped.
 */
package com.milelor.fwip.neoforge;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipCommon;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.SortedReloadListenerEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * NeoForge event bridge to {@link FwipCommon}: each listener feeds its event's facts to the shared contract and
 * applies the result. Events the engine posts itself skip the contract via {@link OwnEvents}.
 */
public final class FwipNeoForgeEvents {
    private FwipNeoForgeEvents() {}

    public static void register(IEventBus bus) {
        // The four server lifecycle events are forwarded with the server they belong to.
        bus.addListener(ServerStartingEvent.class, e -> FwipCommon.onServerStarting(e.getServer()));
        bus.addListener(ServerStartedEvent.class, e -> FwipCommon.onServerStarted(e.getServer()));
        bus.addListener(ServerStoppingEvent.class, e -> FwipCommon.onServerStopping(e.getServer()));
        bus.addListener(ServerStoppedEvent.class, e -> FwipCommon.onServerStopped(e.getServer()));

        // The Post phases are used, so the hooks run after the vanilla tick work for that tick.
        bus.addListener(ServerTickEvent.Post.class, e -> FwipCommon.onServerTickEnd(e.getServer()));
        bus.addListener(LevelTickEvent.Post.class, e -> {
            // Client level ticks fail this pattern match and are ignored.
            if (e.getLevel() instanceof ServerLevel level) FwipCommon.onLevelTickEnd(level);
        });

        bus.addListener(RegisterCommandsEvent.class,
                e -> FwipCommon.onRegisterCommands(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection()));
        // The event is cast through Object to SortedReloadListenerEvent to reach its addListener.
        // Each listener FwipCommon returns is then added in the list's order.
        bus.addListener(AddServerReloadListenersEvent.class,
                e -> FwipCommon.serverReloadListeners().forEach(((SortedReloadListenerEvent) (Object) e)::addListener));

        // The instanceof ServerPlayer check drops any non-server player, so FwipCommon only sees
        // server-side players in the player listeners.
        bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player) FwipCommon.onPlayerJoin(player);
        });
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player) FwipCommon.onPlayerLeave(player);
        });
        bus.addListener(PlayerEvent.PlayerRespawnEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                // isEndConquered is passed through so the hook can tell a respawn after the End
                // exit from one after death.
                FwipCommon.onPlayerRespawn(player, e.isEndConquered());
            }
        });
        bus.addListener(PlayerEvent.StartTracking.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player) FwipCommon.onStartTracking(e.getTarget(), player);
        });

        bus.addListener(EntityJoinLevelEvent.class, e -> {
            // There is no client check here, so both sides reach the contract. A false result
            // cancels the join, and the entity is not added.
            if (!FwipCommon.onEntityJoinLevel(e.getEntity(), e.getLevel(), e.loadedFromDisk())) {
                e.setCanceled(true);
            }
        });
        bus.addListener(EntityLeaveLevelEvent.class, e -> {
            if (!e.getLevel().isClientSide()) FwipCommon.onEntityLeaveLevel(e.getEntity(), e.getLevel());
        });

        bus.addListener(LivingIncomingDamageEvent.class, FwipNeoForgeEvents::onIncomingDamage);
        bus.addListener(LivingDamageEvent.Post.class, e -> {
            if (!e.getEntity().level().isClientSide()) {
                // Uses getHealthDamage from the Post event rather than an incoming amount, so the
                // hook sees damage already applied.
                FwipCommon.onLivingDamaged(e.getEntity(), e.getSource(), e.getHealthDamage());
            }
        });

        bus.addListener(LivingDeathEvent.class, e -> {
            if (e.getEntity().level().isClientSide()) return;
            // A false result cancels the event, so the entity does not die.
            if (!FwipCommon.onLivingDeath(e.getEntity(), e.getSource())) e.setCanceled(true);
        });
        bus.addListener(LivingDropsEvent.class, e -> {
            // The event's own drop collection is passed in rather than a copy.
            if (!e.getEntity().level().isClientSide()) FwipCommon.onLivingDrops(e.getEntity(), e.getSource(), e.getDrops());
        });

        bus.addListener(LivingKnockBackEvent.class, FwipNeoForgeEvents::onKnockback);
        bus.addListener(LivingChangeTargetEvent.class, e -> {
            LivingEntity mob = e.getEntity();
            if (mob.level().isClientSide()) return;
            // The proposed target may be null when the mob is clearing its target.
            LivingEntity proposed = e.getNewAboutToBeSetTarget();
            LivingEntity result = FwipCommon.onChangeTarget(mob, proposed);
            // Compared by reference, so the event is only touched when a listener substituted a
            // different entity. For example, returning null for a non-null proposal clears the
            // target.
            if (result != proposed) e.setNewAboutToBeSetTarget(result);
        });

        bus.addListener(EntityTeleportEvent.class, e -> {
            // Teleports from the teleport and spreadplayers commands, and teleports this engine
            // posted itself, bypass the contract.
            if (e instanceof EntityTeleportEvent.TeleportCommand || e instanceof EntityTeleportEvent.SpreadPlayersCommand
                    || OwnEvents.isOwn(e)) {
                return;
            }
            // A false result cancels the teleport to the given target coordinates.
            if (!FwipCommon.onEntityTeleport(e.getEntity(), e.getTargetX(), e.getTargetY(), e.getTargetZ())) {
                e.setCanceled(true);
            }
        });

        bus.addListener(LivingEntityUseItemEvent.Start.class, e -> {
            if (e.getEntity().level().isClientSide()) return;
            // A false result cancels the start of item use.
            if (!FwipCommon.onItemUseStart(e.getEntity(), e.getItem(), e.getHand())) e.setCanceled(true);
        });
        bus.addListener(LivingEntityUseItemEvent.Finish.class, e -> {
            if (!e.getEntity().level().isClientSide()) FwipCommon.onItemUseFinish(e.getEntity(), e.getItem());
        });

        bus.addListener(PlayerInteractEvent.RightClickItem.class, e -> {
            // This listener has no side check, unlike the ones around it. A null result means the
            // hook has no opinion. Anything else becomes the cancellation result and cancels the
            // event.
            var result = FwipCommon.onItemRightClick(e.getEntity(), e.getItemStack(), e.getHand());
            if (result != null) {
                e.setCancellationResult(result);
                e.setCanceled(true);
            }
        });
        bus.addListener(PlayerInteractEvent.RightClickBlock.class, e -> {
            // Follows the same null-or-result rule as the right-click item listener, also on both
            // sides.
            var result = FwipCommon.onUseItemOnBlock(e.getEntity(), e.getHand(), e.getHitVec());
            if (result != null) {
                e.setCancellationResult(result);
                e.setCanceled(true);
            }
        });
        bus.addListener(PlayerInteractEvent.EntityInteract.class, e -> {
            if (e.getLevel().isClientSide()) return;
            var result = FwipCommon.onEntityInteract(e.getEntity(), e.getTarget(), e.getHand());
            // Here the no-opinion answer is InteractionResult.PASS rather than null.
            if (result != InteractionResult.PASS) {
                e.setCancellationResult(result);
                e.setCanceled(true);
            }
        });

        bus.addListener(BreakBlockEvent.class, e -> {
            if (OwnEvents.isOwn(e)) return;
            // Breaks outside a server level, or by anything but a server player, are left alone.
            if (!(e.getLevel() instanceof ServerLevel level) || !(e.getPlayer() instanceof ServerPlayer player)) return;
            if (!FwipCommon.onBlockBreak(level, player, e.getPos(), e.getState())) e.setCanceled(true);
        });

        bus.addListener(ChunkEvent.Load.class, e -> {
            // Chunk load and unload are forwarded for server levels only.
            if (e.getLevel() instanceof ServerLevel level) FwipCommon.onChunkLoad(level, e.getChunk());
        });
        bus.addListener(ChunkEvent.Unload.class, e -> {
            if (e.getLevel() instanceof ServerLevel level) FwipCommon.onChunkUnload(level, e.getChunk());
        });
        bus.addListener(ExplosionEvent.Start.class, e -> {
            // There is no side check here. A false result cancels the explosion before it affects
            // anything.
            if (!FwipCommon.onExplosionStart(e.getLevel(), e.getExplosion())) e.setCanceled(true);
        });
        bus.addListener(LootTableLoadEvent.class, FwipNeoForgeEvents::onLootTableLoad);
    }

    /** Runs the hurt listeners: a NaN result leaves the damage alone, a negative one cancels it, and any other
     * change replaces the amount. */
    private static void onIncomingDamage(LivingIncomingDamageEvent e) {
        // Worked examples with an incoming amount of 6. A result of 6 leaves it unchanged. A
        // result of 3 sets the amount to 3. A result of -1 cancels the hit. A result of 0 is not
        // negative, so the amount becomes 0 and the event is not cancelled.
        final LivingEntity target = e.getEntity();
        if (target.level().isClientSide()) return;
        float amount = e.getAmount();
        float result = FwipCommon.onLivingHurt(target, e.getSource(), amount);
        // NaN is checked first because comparisons with NaN are always false. It would otherwise
        // slip past the negative check into setAmount.
        if (Float.isNaN(result)) {
            Fwip.LOGGER.warn("Fwip: a hurt listener returned NaN for {}; damage left unchanged", target);
            return;
        }
        if (result < 0.0f) e.setCanceled(true);
        else if (result != amount) e.setAmount(result);
    }

    private static void onKnockback(LivingKnockBackEvent e) {
        LivingEntity target = e.getEntity();
        if (target.level().isClientSide()) return;
        // Null unless KnockbackSources currently holds this exact target on this thread. The hook
        // must accept a missing attacker.
        Entity attacker = KnockbackSources.attackerFor(target);
        FwipCommon.Knockback result = FwipCommon.onLivingKnockback(target, attacker, e.getStrength(), e.getRatioX(), e.getRatioZ());
        // A null Knockback means the listeners want no knockback at all.
        if (result == null) {
            e.setCanceled(true);
            return;
        }
        // Each field is written back only if it changed. Strength is narrowed to float for the
        // event's setter.
        if (result.strength() != e.getStrength()) e.setStrength((float) result.strength());
        if (result.ratioX() != e.getRatioX()) e.setRatioX(result.ratioX());
        if (result.ratioZ() != e.getRatioZ()) e.setRatioZ(result.ratioZ());
    }

    private static void onLootTableLoad(LootTableLoadEvent e) {
        // The event's registries are wrapped so FwipCommon receives a full HolderLookup.Provider.
        List<LootPool> pools = FwipCommon.extraLootPools(e.getKey(), new LootRegistries(e.getRegistries()));
        if (pools.isEmpty()) return;
        LootTable table = e.getTable();
        for (LootPool pool : pools) {
            // A pool that fails to add is logged and skipped so the remaining pools still apply.
            try {
                table.addPool(pool);
            } catch (RuntimeException failure) {
                // Only the exception message is logged, together with the table name.
                Fwip.LOGGER.warn("Fwip: could not add a loot pool to {}: {}", e.getName(), failure.getMessage());
            }
        }
    }
}
