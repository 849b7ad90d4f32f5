// Stand-in for Minecraft's MinecraftServer: only what this mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/**
 * The server: its levels by dimension, its player list, its commands, the data it loaded, its tick
 * count, and the tasks queued to run on its thread.
 */
public abstract class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private RegistryAccess registryAccess = defaultRegistries();
    private ResourceManager resourceManager;
    private RecipeManager recipeManager;
    private Difficulty difficulty = Difficulty.NORMAL;
    private NameAndId singleplayerOwner;
    private boolean allowCommands = true;
    private final Map<java.util.UUID, Integer> operators = new java.util.HashMap<>();
    private final List<Component> systemMessages = new ArrayList<>();
    private Path worldDirectory = Path.of("world");
    private CompoundTag levelData;
    private FeatureFlagSet enabledFeatures = FeatureFlags.VANILLA_SET;
    private final WorldData worldData = () -> enabledFeatures;
    private final Scoreboard scoreboard = new Scoreboard();
    private GameRules gameRules;
    private int tickCount;
    /** Ticks between autosaves (five minutes). */
    private static final int AUTOSAVE_PERIOD = 6000;
    private float smoothedTickTimeMillis;

    protected MinecraftServer(Commands commands) {
        this.commands = commands;
    }

    /**
     * The built-in registries plus the data-driven ones a world loads (empty but for the built-in
     * damage types; data packs add the rest).
     */
    private static RegistryAccess defaultRegistries() {
        net.minecraft.sounds.SoundEvents.bootstrap();
        List<Registry<?>> all = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(all::add);
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE, Lifecycle.stable());
        DamageTypes.bootstrap((key, type) -> damageTypes.register(key, type, RegistrationInfo.BUILT_IN));
        all.add(damageTypes);
        for (ResourceKey<? extends Registry<?>> key : List.<ResourceKey<? extends Registry<?>>>of(Registries.ENCHANTMENT,
                Registries.BIOME, Registries.BANNER_PATTERN, Registries.TRADE_SET, Registries.LOOT_TABLE, Registries.RECIPE,
                Registries.LEVEL_STEM, Registries.VILLAGER_TRADE)) {
            all.add(emptyRegistry(key));
        }
        return new RegistryAccess.ImmutableRegistryAccess(all);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> emptyRegistry(ResourceKey<? extends Registry<?>> key) {
        return new MappedRegistry((ResourceKey) key, Lifecycle.stable());
    }

    public void addLevel(ResourceKey<Level> dimension, ServerLevel level) {
        levels.put(dimension, level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The one scoreboard (teams) all the server's levels share. */
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The world's saved settings; its features are those set with {@link #setEnabledFeatures}. */
    public WorldData getWorldData() {
        return worldData;
    }

    public void setEnabledFeatures(FeatureFlagSet enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    /** A place inside the world's folder ("world" under the game directory unless set). */
    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }

    public void setWorldDirectory(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public void setRecipeManager(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        this.difficulty = difficulty;
    }

    /** The world's game rules, which every level shares (as level.dat kept them). */
    public GameRules getGameRules() {
        if (gameRules == null) {
            gameRules = new GameRules();
            gameRules.load(getLevelData().getCompoundOrEmpty("game_rules"));
        }
        return gameRules;
    }

    public void setSingleplayerOwner(NameAndId owner) {
        this.singleplayerOwner = owner;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerOwner != null && singleplayerOwner.id().equals(player.id());
    }

    /** Whether the world allows commands (cheats): without, its owner has no operator rights of their own. */
    public void setAllowCommands(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }

    /** A source at the overworld's origin, with the owner permission level, speaking as "Server". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld(), LevelBasedPermissionSet.OWNER,
                Component.literal("Server"), this);
    }

    /** How far entities are tracked, scaled by the server's entity broadcast range (100%). */
    public int getScaledTrackingDistance(int distance) {
        return distance;
    }

    @Override
    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    /** What the server was told, oldest first. */
    public List<Component> systemMessages() {
        return Collections.unmodifiableList(systemMessages);
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    /** Makes the player an operator of the given level (0 removes them). */
    public void setOperator(NameAndId player, int level) {
        if (level <= 0) operators.remove(player.id());
        else operators.put(player.id(), level);
    }

    /**
     * What the player may do: the owner everything (where the world allows commands), an operator their level, others
     * the default.
     */
    public PermissionSet getProfilePermissions(NameAndId player) {
        if (isSingleplayerOwner(player) && allowCommands) return LevelBasedPermissionSet.OWNER;
        return LevelBasedPermissionSet.forLevel(operators.getOrDefault(player.id(), 0));
    }

    public int getTickCount() {
        return tickCount;
    }

    public float getCurrentSmoothedTickTime() {
        return smoothedTickTimeMillis;
    }

    /** Queues a task to run at the start of the next tick. */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void schedule(Runnable task) {
        execute(task);
    }

    public Runnable wrapRunnable(Runnable task) {
        return task;
    }

    /** Saves every level (its saved data), then the world's clock and game rules in level.dat; true when all were saved. */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) {
            level.save(flush);
        }
        CompoundTag data = new CompoundTag();
        data.putLong("Time", overworld().getGameTime());
        data.putLong("DayTime", overworld().getDayTime());
        data.put("game_rules", getGameRules().save());
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try {
            Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            sendSystemMessage(Component.literal("Failed to save level.dat: " + e));
            return false;
        }
        levelData = data;
        return true;
    }

    /** What level.dat holds (its "Data": the clock, the game rules), read once; empty for a new world. */
    public CompoundTag getLevelData() {
        if (levelData == null) {
            Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
            try {
                levelData = Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())
                        .getCompoundOrEmpty("Data") : new CompoundTag();
            } catch (IOException | RuntimeException e) {
                sendSystemMessage(Component.literal("Failed to read level.dat: " + e));
                levelData = new CompoundTag();
            }
        }
        return levelData;
    }

    /**
     * One server tick: runs the queued tasks, then counts the tick (every 6000th saves the world). The levels, the
     * players' connections and then the running game tests tick after it ({@link #tickGameTests}).
     */
    public void tickServer() {
        long start = System.nanoTime();
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
            }
            if (next == null) break;
            next.run();
        }
        tickCount++;
        if (tickCount % AUTOSAVE_PERIOD == 0) {
            saveAllChunks(true, false, false);
        }
        // Once a second each player is told its level's time.
        if (tickCount % 20 == 0) {
            for (ServerLevel level : getAllLevels()) {
                for (net.minecraft.server.level.ServerPlayer player : level.players()) {
                    if (player.connection != null) {
                        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTimePacket(
                                level.getGameTime(), Map.of()));
                    }
                }
            }
        }
        float took = (System.nanoTime() - start) / 1_000_000.0F;
        smoothedTickTimeMillis = smoothedTickTimeMillis * 0.8F + took * 0.2F;
    }

    /** The running game tests' tick, after the levels and the players have ticked. */
    public void tickGameTests() {
        net.minecraft.gametest.framework.GameTestTicker.SINGLETON.tick(this);
    }
}
