package com.milelor.fwip.core;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Loader-agnostic entry points that forward to the listeners registered in
 * {@link FwipServerHooks}.
 */
public final class FwipCommon {

    /**
     * Only static forwarding; never instantiated.
     */
    private FwipCommon() {}

    /** The server is starting. */
    public static void onServerStarting(MinecraftServer server) {
        FwipServerHooks.serverStarting(server);
    }

    /** The server has started. */
    public static void onServerStarted(MinecraftServer server) {
        FwipServerHooks.serverStarted(server);
    }

    /** The server is beginning to shut down. */
    public static void onServerStopping(MinecraftServer server) {
        FwipServerHooks.serverStopping(server);
    }

    /** The server has finished shutting down. */
    public static void onServerStopped(MinecraftServer server) {
        FwipServerHooks.serverStopped(server);
    }

    /** Called at the end of every server tick. */
    public static void onServerTickEnd(MinecraftServer server) {
        FwipServerHooks.serverTickEnd(server);
    }

    /** Called at the end of every level tick, with its server level. */
    public static void onLevelTickEnd(ServerLevel level) {
        FwipServerHooks.levelTickEnd(level);
    }

    /** Contribute server commands — invoked while the server command tree is being built. */
    public static void onRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher,
                                          CommandBuildContext context,
                                          Commands.CommandSelection selection) {
        // Listeners all register into the same dispatcher, in registration order.
        FwipServerHooks.registerCommands(dispatcher, context, selection);
    }

    /** Extra server reload listeners. */
    public static Map<Identifier, PreparableReloadListener> serverReloadListeners() {
        // This is the registry's own map, not a copy, so changes made through it also change the
        // registered listeners.
        return FwipServerHooks.serverReloadListeners();
    }

    /** A player just finished logging in. */
    public static void onPlayerJoin(ServerPlayer player) {
        FwipServerHooks.playerJoin(player);
    }

    /** A player is disconnecting. */
    public static void onPlayerLeave(ServerPlayer player) {
        FwipServerHooks.playerLeave(player);
    }

    /** A player is respawning. */
    public static void onPlayerRespawn(ServerPlayer newPlayer, boolean alive) {
        // alive is handed unchanged to every listener.
        FwipServerHooks.playerRespawn(newPlayer, alive);
    }

    /** An entity came into range of {@code player} and started being tracked for them. */
    public static void onStartTracking(Entity target, ServerPlayer player) {
        FwipServerHooks.startTracking(target, player);
    }

    /**
     * An entity is about to join a level. Return false to veto it.
     */
    public static boolean onEntityJoinLevel(Entity entity, Level level, boolean loadedFromDisk) {
        // Stops at the first false, and is true when no listener is registered.
        return FwipServerHooks.entityJoinLevel(entity, level, loadedFromDisk);
    }

    /** An entity left a level. */
    public static void onEntityLeaveLevel(Entity entity, Level level) {
        FwipServerHooks.entityLeaveLevel(entity, level);
    }

    /**
     * A living entity is about to take damage. Returns the (possibly adjusted)
     * amount; return a negative value to fully negate the hit.
     */
    public static float onLivingHurt(LivingEntity target, DamageSource source, float amount) {
        // The result is -1.0f exactly when some listener returned a negative value. Otherwise it
        // is the last listener's amount, or amount itself when no listener is registered.
        return FwipServerHooks.livingHurt(target, source, amount);
    }

    /** A living entity took {@code dealt} damage. */
    public static void onLivingDamaged(LivingEntity target, DamageSource source, float dealt) {
        FwipServerHooks.livingDamaged(target, source, dealt);
    }

    /** A living entity is about to die. Return false to cancel the death. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        // Stops at the first false, and is true when no listener is registered.
        return FwipServerHooks.livingDeath(entity, source);
    }

    /** A living entity is dropping its loot. */
    public static void onLivingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        // drops goes to every listener as the same collection, so changes made in place are
        // visible to the caller.
        FwipServerHooks.livingDrops(entity, source, drops);
    }

    /** Knockback magnitude and direction ratios. */
    public record Knockback(double strength, double ratioX, double ratioZ) {}

    /**
     * A living entity is about to receive knockback from {@code attacker}. Returns
     * the (possibly adjusted) knockback magnitude and direction ratios, or null to
     * cancel it.
     */
    public static @Nullable Knockback onLivingKnockback(LivingEntity entity, @Nullable Entity attacker,
                                                        double strength, double ratioX, double ratioZ) {
        // The raw values are packed into a new record so listeners can pass on a changed one. The
        // caller must read the values back from the returned record, and null means the knockback
        // was cancelled.
        return FwipServerHooks.livingKnockback(entity, attacker, new Knockback(strength, ratioX, ratioZ));
    }

    /** A mob wants to target {@code proposed}; returns the target after all listeners, possibly null. */
    public static @Nullable LivingEntity onChangeTarget(LivingEntity mob, @Nullable LivingEntity proposed) {
        // A null from one listener does not stop the chain, and with no listeners proposed is
        // returned unchanged.
        return FwipServerHooks.changeTarget(mob, proposed);
    }

    /** An entity is about to teleport to (x, y, z). Return false to cancel it. */
    public static boolean onEntityTeleport(Entity entity, double x, double y, double z) {
        // Called through here, isDartTeleport() reads false for the listeners unless this runs
        // inside an allowDartTeleport call.
        return FwipServerHooks.entityTeleport(entity, x, y, z);
    }

    /** A living entity is about to start using the held {@code stack}. Return false to cancel it. */
    public static boolean onItemUseStart(LivingEntity entity, ItemStack stack, InteractionHand hand) {
        return FwipServerHooks.itemUseStart(entity, stack, hand);
    }

    /** A living entity finished using {@code used}. */
    public static void onItemUseFinish(LivingEntity entity, ItemStack used) {
        FwipServerHooks.itemUseFinish(entity, used);
    }

    /** Right-click with an item without targeting a block or an entity.
     * Returns the first non-null listener result, or {@code null} to fall through to the default behaviour. */
    public static @Nullable InteractionResult onItemRightClick(Player player, ItemStack stack,
                                                               InteractionHand hand) {
        // Null both when every listener declined and when none is registered.
        return FwipServerHooks.itemClick(player, stack, hand);
    }

    /** Use an item on a block.
     * Returns the first non-null listener result, or {@code null} to fall through to the default behaviour. */
    public static @Nullable InteractionResult onUseItemOnBlock(Player player, InteractionHand hand, BlockHitResult hit) {
        return FwipServerHooks.useOnBlock(player, hand, hit);
    }

    /** PASS falls through to Vanilla. Returns the first result that isn't PASS, or PASS if all listeners return PASS. */
    public static InteractionResult onEntityInteract(Player player, Entity target, InteractionHand hand) {
        // With no listeners the result is PASS.
        return FwipServerHooks.entityInteract(player, target, hand);
    }

    /** A player is about to break a block. Return false to cancel the break. */
    public static boolean onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos,
                                       BlockState state) {
        return FwipServerHooks.blockBreak(level, player, pos, state);
    }

    /** A chunk finished loading in {@code level}. */
    public static void onChunkLoad(ServerLevel level, ChunkAccess chunk) {
        FwipServerHooks.chunkLoad(level, chunk);
    }

    /** A chunk is about to unload from {@code level}. */
    public static void onChunkUnload(ServerLevel level, ChunkAccess chunk) {
        FwipServerHooks.chunkUnload(level, chunk);
    }

    /** An explosion is about to start. Return false to cancel it. */
    public static boolean onExplosionStart(Level level, Explosion explosion) {
        return FwipServerHooks.explosionStart(level, explosion);
    }

    /** Extra loot pools to append to a loot table (see {@link FwipServerHooks.LootListener}). */
    public static List<LootPool> extraLootPools(ResourceKey<LootTable> table,
                                                HolderLookup.Provider registries) {
        // A new list on every call, empty when no loot listener is registered.
        return FwipServerHooks.extraLootPools(table, registries);
    }

    /** A loot table generated {@code drops}. */
    public static void onLootGenerated(ResourceKey<LootTable> table, LootContext context,
                                       List<ItemStack> drops) {
        // Listeners receive drops itself, so edits they make are visible to the caller.
        FwipServerHooks.lootGenerated(table, context, drops);
    }
}
