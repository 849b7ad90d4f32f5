/*
 * Holds a static list of listeners for each server event, filled through the public registration
 * methods, and package-private dispatchers that FwipCommon calls to run those lists in
 * registration order. The dispatchers combine results in different ways. Veto events stop at the
 * first listener that returns false. Hurt, knockback and target pass each listener's result on to
 * the next. Item-click and use-on-block return the first non-null result, and entity interaction
 * returns the first result that is not PASS. The rest just notify every listener. The only state
 * is these static lists, the reload-listener map and a depth counter that marks teleport checks
 * started through allowDartTeleport.
 */
package com.milelor.fwip.core;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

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
 * The loader-agnostic <b>server</b> facade: server / player / entity /
 * living-entity / world / loot / command hooks. Listeners are registered here,
 * and the package-private dispatchers are called through {@link FwipCommon}.
 */
public final class FwipServerHooks {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private FwipServerHooks() {}

    // ---- listener registration -------------------------------------------

    private static final List<Consumer<MinecraftServer>> SERVER_STARTING = new ArrayList<>();
    /**
     * Each lifecycle list is run front to back by its dispatcher below. Nothing removes
     * duplicates, so a listener added twice runs twice.
     */
    private static final List<Consumer<MinecraftServer>> SERVER_STARTED = new ArrayList<>();
    private static final List<Consumer<MinecraftServer>> SERVER_STOPPING = new ArrayList<>();
    private static final List<Consumer<MinecraftServer>> SERVER_STOPPED = new ArrayList<>();

    /**
     * Registering only appends to the list, so listeners fire in the order they were added.
     */
    public static void onServerStarting(Consumer<MinecraftServer> l) { SERVER_STARTING.add(l); }
    public static void onServerStarted(Consumer<MinecraftServer> l) { SERVER_STARTED.add(l); }
    public static void onServerStopping(Consumer<MinecraftServer> l) { SERVER_STOPPING.add(l); }
    public static void onServerStopped(Consumer<MinecraftServer> l) { SERVER_STOPPED.add(l); }

    /**
     * Run by serverTickEnd, in insertion order, with the ticking server.
     */
    private static final List<Consumer<MinecraftServer>> SERVER_TICK = new ArrayList<>();

    /** Called at the end of every server tick. */
    public static void onServerTick(Consumer<MinecraftServer> l) { SERVER_TICK.add(l); }

    /**
     * Run by levelTickEnd with whichever ServerLevel just ticked, so a listener can be called
     * several times per server tick if several levels tick.
     */
    private static final List<Consumer<ServerLevel>> LEVEL_TICK = new ArrayList<>();

    /** Called at the end of every level tick, with its server level. */
    public static void onLevelTick(Consumer<ServerLevel> l) { LEVEL_TICK.add(l); }

    private static final List<Consumer<ServerPlayer>> PLAYER_JOIN = new ArrayList<>();
    private static final List<Consumer<ServerPlayer>> PLAYER_LEAVE = new ArrayList<>();

    public static void onPlayerJoin(Consumer<ServerPlayer> l) { PLAYER_JOIN.add(l); }
    public static void onPlayerLeave(Consumer<ServerPlayer> l) { PLAYER_LEAVE.add(l); }

    /**
     * The Boolean argument is the alive flag that playerRespawn forwards unchanged, autoboxed into
     * the BiConsumer call.
     */
    private static final List<BiConsumer<ServerPlayer, Boolean>> PLAYER_RESPAWN = new ArrayList<>();

    public static void onPlayerRespawn(BiConsumer<ServerPlayer, Boolean> l) { PLAYER_RESPAWN.add(l); }

    /** An entity came into range of {@code player} and started being tracked for them. */
    public interface TrackingListener {
        void onStartTracking(Entity target, ServerPlayer player);
    }

    private static final List<TrackingListener> START_TRACKING = new ArrayList<>();

    public static void onStartTracking(TrackingListener l) { START_TRACKING.add(l); }

    /** @return false to veto joining the level. */
    public interface JoinListener {
        /**
         * For an entity to join, every listener has to return true. entityJoinLevel stops at the
         * first false, so later listeners are never asked.
         */
        boolean allowJoin(Entity entity, Level level, boolean loadedFromDisk);
    }

    private static final List<JoinListener> ENTITY_JOIN = new ArrayList<>();

    public static void onEntityJoin(JoinListener l) { ENTITY_JOIN.add(l); }

    private static final List<BiConsumer<Entity, Level>> ENTITY_LEAVE = new ArrayList<>();

    public static void onEntityLeave(BiConsumer<Entity, Level> l) { ENTITY_LEAVE.add(l); }

    /** Returns the (adjusted) damage; a negative value fully negates the hit. */
    public interface HurtListener {
        /**
         * Each listener receives the amount left by the previous one, not the original. For
         * example, one listener halving and a second adding 2 turn 10 into 7.
         */
        float onHurt(LivingEntity target, DamageSource source, float amount);
    }

    private static final List<HurtListener> HURT = new ArrayList<>();

    public static void onHurt(HurtListener l) { HURT.add(l); }

    public interface DamagedListener {
        /**
         * Notification only: the void return means a listener cannot change the dealt amount, and
         * every listener gets the same value.
         */
        void onDamaged(LivingEntity target, DamageSource source, float dealt);
    }

    private static final List<DamagedListener> DAMAGED = new ArrayList<>();

    public static void onDamaged(DamagedListener l) { DAMAGED.add(l); }

    /** @return false to cancel the death. */
    public interface DeathListener {
        /**
         * Same veto pattern as joining: the first false cancels the death and skips the remaining
         * listeners.
         */
        boolean allowDeath(LivingEntity entity, DamageSource source);
    }

    private static final List<DeathListener> DEATH = new ArrayList<>();

    public static void onDeath(DeathListener l) { DEATH.add(l); }

    /** Receives the entity's drops collection. */
    public interface DropsListener {
        /**
         * The same collection object is handed to every listener in turn, so any additions or
         * removals are visible to the listeners after it.
         */
        void onDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops);
    }

    private static final List<DropsListener> DROPS = new ArrayList<>();

    public static void onDrops(DropsListener l) { DROPS.add(l); }

    /** Adjust the knockback {@code strength} and its direction ratios, or return null to cancel it. */
    public interface KnockbackListener {
        /**
         * Returning the record passes it to the next listener, either unchanged or as a new
         * Knockback. Returning null stops the chain and cancels the knockback.
         */
        FwipCommon.@Nullable Knockback onKnockback(LivingEntity entity, @Nullable Entity attacker, FwipCommon.Knockback knockback);
    }

    private static final List<KnockbackListener> KNOCKBACK = new ArrayList<>();

    public static void onKnockback(KnockbackListener l) { KNOCKBACK.add(l); }

    /** Replace the proposed target (or pass it through); the result is handed to the next listener. */
    public interface TargetListener {
        /**
         * The returned target becomes the proposed target for the next listener. Returning null
         * therefore hands null on, and a later listener may still supply a target.
         */
        @Nullable LivingEntity onChangeTarget(LivingEntity mob, @Nullable LivingEntity proposed);
    }

    private static final List<TargetListener> TARGET = new ArrayList<>();

    public static void onChangeTarget(TargetListener l) { TARGET.add(l); }

    /** @return false to cancel the teleport. */
    public interface TeleportListener {
        /**
         * Consulted both for ordinary teleports and, through allowDartTeleport, for dart
         * teleports; isDartTeleport tells the two apart.
         */
        boolean allowTeleport(Entity entity, double x, double y, double z);
    }

    private static final List<TeleportListener> TELEPORT = new ArrayList<>();

    public static void onTeleport(TeleportListener l) { TELEPORT.add(l); }

    /** @return false to cancel using the item. */
    public interface UseStartListener {
        /**
         * Veto pattern: the first listener returning false stops itemUseStart and cancels the use.
         */
        boolean allowUse(LivingEntity entity, ItemStack stack, InteractionHand hand);
    }

    private static final List<UseStartListener> USE_START = new ArrayList<>();

    public static void onUseStart(UseStartListener l) { USE_START.add(l); }

    public interface UseFinishListener {
        /**
         * Notification only; called for every registered listener with the stack that was used.
         */
        void onFinish(LivingEntity entity, ItemStack used);
    }

    private static final List<UseFinishListener> USE_FINISH = new ArrayList<>();

    public static void onUseFinish(UseFinishListener l) { USE_FINISH.add(l); }

    /** Return anything but PASS to consume the interaction, or PASS to let others try. */
    public interface InteractListener {
        /**
         * A listener returning PASS lets the next one try; any other value ends entityInteract
         * with that value.
         */
        InteractionResult onInteract(Player player, Entity target, InteractionHand hand);
    }

    private static final List<InteractListener> INTERACT = new ArrayList<>();

    public static void onInteract(InteractListener l) { INTERACT.add(l); }

    /** Return null to fall through to other handlers; otherwise consumes the click. */
    public interface ItemClickListener {
        /**
         * The first non-null result ends itemClick, so later listeners are not called for that
         * click.
         */
        @Nullable InteractionResult onItemClick(Player player, ItemStack stack, InteractionHand hand);
    }

    private static final List<ItemClickListener> ITEM_CLICK = new ArrayList<>();

    public static void onItemClick(ItemClickListener l) { ITEM_CLICK.add(l); }

    /** Return null to fall through to other handlers; otherwise consumes the use-on-block. */
    public interface UseOnBlockListener {
        /**
         * Same first-non-null rule as item clicks, applied by useOnBlock.
         */
        @Nullable InteractionResult onUseOnBlock(Player player, InteractionHand hand, BlockHitResult hit);
    }

    private static final List<UseOnBlockListener> USE_ON_BLOCK = new ArrayList<>();

    public static void onUseItemOnBlock(UseOnBlockListener l) { USE_ON_BLOCK.add(l); }

    /** @return false to cancel the break. */
    public interface BreakListener {
        /**
         * Veto pattern: the first false from blockBreak cancels the break and skips later
         * listeners.
         */
        boolean allowBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state);
    }

    private static final List<BreakListener> BREAK = new ArrayList<>();

    public static void onBreak(BreakListener l) { BREAK.add(l); }

    public interface ChunkListener {
        /**
         * One interface serves both CHUNK_LOAD and CHUNK_UNLOAD, so a listener registered for both
         * cannot tell the two apart from its arguments.
         */
        void onChunk(ServerLevel level, ChunkAccess chunk);
    }

    private static final List<ChunkListener> CHUNK_LOAD = new ArrayList<>();
    private static final List<ChunkListener> CHUNK_UNLOAD = new ArrayList<>();

    public static void onChunkLoad(ChunkListener l) { CHUNK_LOAD.add(l); }

    public static void onChunkUnload(ChunkListener l) { CHUNK_UNLOAD.add(l); }

    /** @return false to cancel the explosion. */
    public interface ExplosionListener {
        /**
         * Veto pattern: the first false from explosionStart cancels the explosion.
         */
        boolean allowExplosion(Level level, Explosion explosion);
    }

    private static final List<ExplosionListener> EXPLOSION = new ArrayList<>();

    public static void onExplosion(ExplosionListener l) { EXPLOSION.add(l); }

    /** Adds extra loot pools to a loot table. */
    public interface LootListener {
        /**
         * out starts empty for each extraLootPools call and is shared by all listeners in that
         * call, so pools are appended in listener order.
         */
        void addPools(ResourceKey<LootTable> table, HolderLookup.Provider registries, List<LootPool> out);
    }

    private static final List<LootListener> LOOT = new ArrayList<>();

    public static void onLoot(LootListener l) { LOOT.add(l); }

    /** Registers server commands into the dispatcher while the command tree is built. */
    public interface CommandListener {
        /**
         * All listeners receive the same dispatcher, so commands added by earlier listeners are
         * already in the tree when later ones run.
         */
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Commands.CommandSelection selection);
    }

    private static final List<CommandListener> COMMANDS = new ArrayList<>();

    public static void onCommands(CommandListener l) { COMMANDS.add(l); }

    /**
     * LinkedHashMap keeps insertion order for the map returned by serverReloadListeners.
     * Re-registering an id replaces its listener but keeps the id's original position.
     */
    private static final Map<Identifier, PreparableReloadListener> RELOAD_LISTENERS = new LinkedHashMap<>();

    /** Registers a server data reload listener under {@code id}. */
    public static void addReloadListener(Identifier id, PreparableReloadListener l) {
        // Map.put replaces any listener already stored under the same id.
        RELOAD_LISTENERS.put(id, l);
    }

    // ---- dispatchers (called through FwipCommon) -------------------------

    static void serverStarting(MinecraftServer s) { for (var l : SERVER_STARTING) l.accept(s); }

    static void serverStarted(MinecraftServer s) { for (var l : SERVER_STARTED) l.accept(s); }

    static void serverStopping(MinecraftServer s) { for (var l : SERVER_STOPPING) l.accept(s); }

    static void serverStopped(MinecraftServer s) { for (var l : SERVER_STOPPED) l.accept(s); }

    /**
     * Run once for each call, with listeners in registration order.
     */
    static void serverTickEnd(MinecraftServer s) {
        for (var l : SERVER_TICK) l.accept(s);
    }

    static void levelTickEnd(ServerLevel level) {
        for (var l : LEVEL_TICK) l.accept(level);
    }

    /**
     * Passes the dispatcher, build context and selection through unchanged to every command
     * listener.
     */
    static void registerCommands(CommandDispatcher<CommandSourceStack> d, CommandBuildContext c, Commands.CommandSelection s) {
        for (var l : COMMANDS) l.register(d, c, s);
    }

    static Map<Identifier, PreparableReloadListener> serverReloadListeners() {
        return RELOAD_LISTENERS;
    }

    static void playerJoin(ServerPlayer p) { for (var l : PLAYER_JOIN) l.accept(p); }

    static void playerLeave(ServerPlayer p) { for (var l : PLAYER_LEAVE) l.accept(p); }

    /**
     * alive is forwarded unchanged to each respawn listener.
     */
    static void playerRespawn(ServerPlayer p, boolean alive) {
        for (var l : PLAYER_RESPAWN) l.accept(p, alive);
    }

    static void startTracking(Entity target, ServerPlayer player) {
        for (var l : START_TRACKING) l.onStartTracking(target, player);
    }

    static boolean entityJoinLevel(Entity entity, Level level, boolean loadedFromDisk) {
        // Short-circuits on the first veto.
        for (var l : ENTITY_JOIN) {
            if (!l.allowJoin(entity, level, loadedFromDisk)) return false;
        }
        // With no listeners, or when all of them allow it, the join goes ahead.
        return true;
    }

    static void entityLeaveLevel(Entity entity, Level level) {
        for (var l : ENTITY_LEAVE) l.accept(entity, level);
    }

    /**
     * Chains the amount through the listeners. For example, 10 through a halving listener gives 5,
     * then a listener returning 5 - 8 gives -3, which returns -1.
     */
    static float livingHurt(LivingEntity target, DamageSource source, float amount) {
        float a = amount;
        for (var l : HURT) {
            a = l.onHurt(target, source, a);
            // Any negative result is normalised to -1 and ends the chain, so later listeners never
            // see a negative amount and the caller only has to test for less than zero.
            if (a < 0) return -1.0f;
        }
        // With no listeners, the original amount comes back unchanged.
        return a;
    }

    static void livingDamaged(LivingEntity target, DamageSource source, float dealt) {
        for (var l : DAMAGED) l.onDamaged(target, source, dealt);
    }

    /**
     * Veto pattern: true only if no listener returned false, including when there are no
     * listeners.
     */
    static boolean livingDeath(LivingEntity entity, DamageSource source) {
        for (var l : DEATH) if (!l.allowDeath(entity, source)) return false;
        return true;
    }

    static void livingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        for (var l : DROPS) l.onDrops(entity, source, drops);
    }

    /**
     * Threads the Knockback record through the listeners. With none registered, the record built
     * by FwipCommon is returned as is.
     */
    static FwipCommon.@Nullable Knockback livingKnockback(LivingEntity entity, @Nullable Entity attacker, FwipCommon.Knockback kb) {
        FwipCommon.Knockback k = kb;
        for (var l : KNOCKBACK) {
            k = l.onKnockback(entity, attacker, k);
            // A null from any listener cancels the knockback at once; later listeners are skipped.
            if (k == null) return null;
        }
        return k;
    }

    /**
     * Unlike the other chained hooks, this runs every listener even after a null, because null is
     * a valid target rather than a cancel signal.
     */
    static @Nullable LivingEntity changeTarget(LivingEntity mob, @Nullable LivingEntity proposed) {
        LivingEntity t = proposed;
        for (var l : TARGET) t = l.onChangeTarget(mob, t);
        return t;
    }

    /**
     * Also reached from allowDartTeleport; the listeners see isDartTeleport as true only on that
     * path.
     */
    static boolean entityTeleport(Entity e, double x, double y, double z) {
        for (var l : TELEPORT) if (!l.allowTeleport(e, x, y, z)) return false;
        return true;
    }

    static boolean itemUseStart(LivingEntity e, ItemStack stack, InteractionHand hand) {
        for (var l : USE_START) if (!l.allowUse(e, stack, hand)) return false;
        return true;
    }

    static void itemUseFinish(LivingEntity e, ItemStack used) {
        for (var l : USE_FINISH) l.onFinish(e, used);
    }

    /**
     * Returns the first non-null result. null means no listener claimed the click, including when
     * there are no listeners.
     */
    static @Nullable InteractionResult itemClick(Player p, ItemStack stack, InteractionHand hand) {
        for (var l : ITEM_CLICK) {
            InteractionResult r = l.onItemClick(p, stack, hand);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Same first-non-null rule as itemClick, applied to block targets.
     */
    static @Nullable InteractionResult useOnBlock(Player p, InteractionHand hand, BlockHitResult hit) {
        for (var l : USE_ON_BLOCK) {
            InteractionResult r = l.onUseOnBlock(p, hand, hit);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Returns the first result that is not PASS, so the earliest-registered listener that acts
     * wins. PASS comes back when every listener passes or none is registered.
     */
    static InteractionResult entityInteract(Player p, Entity target, InteractionHand hand) {
        for (var l : INTERACT) {
            InteractionResult r = l.onInteract(p, target, hand);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    }

    /**
     * Veto pattern: true only if no listener returned false.
     */
    static boolean blockBreak(ServerLevel level, ServerPlayer p, BlockPos pos, BlockState state) {
        for (var l : BREAK) if (!l.allowBreak(level, p, pos, state)) return false;
        return true;
    }

    /**
     * Notifies each load listener in order; there is no return value to combine.
     */
    static void chunkLoad(ServerLevel level, ChunkAccess chunk) {
        for (var l : CHUNK_LOAD) l.onChunk(level, chunk);
    }

    /**
     * Same as chunkLoad but uses the separate unload list.
     */
    static void chunkUnload(ServerLevel level, ChunkAccess chunk) {
        for (var l : CHUNK_UNLOAD) l.onChunk(level, chunk);
    }

    /**
     * Veto pattern: the first false cancels the explosion and skips the remaining listeners.
     */
    static boolean explosionStart(Level level, Explosion explosion) {
        for (var l : EXPLOSION) if (!l.allowExplosion(level, explosion)) return false;
        return true;
    }

    /**
     * Listeners notified by lootGenerated after a loot table produces drops.
     */
    private static final List<LootGeneratedListener> LOOT_GENERATED = new ArrayList<>();

    /** Receives the generated loot list of a loot table. */
    public interface LootGeneratedListener {
        void onGenerated(ResourceKey<LootTable> table, LootContext context, List<ItemStack> drops);
    }

    public static void onLootGenerated(LootGeneratedListener l) { LOOT_GENERATED.add(l); }

    /**
     * The same drops list goes to each listener in order, so each listener sees the changes made
     * by earlier ones.
     */
    static void lootGenerated(ResourceKey<LootTable> table, LootContext context, List<ItemStack> drops) {
        for (var l : LOOT_GENERATED) l.onGenerated(table, context, drops);
    }

    /**
     * Builds a fresh list on every call, so the result is empty when no loot listener is
     * registered or none adds a pool.
     */
    static List<LootPool> extraLootPools(ResourceKey<LootTable> table, HolderLookup.Provider registries) {
        List<LootPool> out = new ArrayList<>();
        for (var l : LOOT) l.addPools(table, registries, out);
        return out;
    }

    /** While > 0, the teleport listeners are being run for a dart teleport. */
    private static int dartTeleportDepth;

    /**
     * True only while some allowDartTeleport call is still running, so teleport listeners can
     * check it inside allowTeleport to treat dart teleports differently.
     */
    public static boolean isDartTeleport() {
        return dartTeleportDepth > 0;
    }

    /** Runs the teleport listeners with {@link #isDartTeleport()} reporting true. */
    public static boolean allowDartTeleport(Entity e, double x, double y, double z) {
        // A counter rather than a flag keeps nested calls correct. An inner call moves the depth
        // from 1 to 2 and back to 1, so isDartTeleport stays true until the outermost call
        // returns.
        dartTeleportDepth++;
        try {
            return entityTeleport(e, x, y, z);
        } finally {
            // Runs in finally so the depth is restored even if a teleport listener throws.
            dartTeleportDepth--;
        }
    }
}
