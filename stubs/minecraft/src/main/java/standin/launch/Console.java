// Stand-in launcher, shared by the three loaders: the server console (one world, one operator, commands from stdin).
package standin.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.Permission;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * What the dedicated server's console does, for every loader: makes the server with one overworld and one
 * operator player (and, on the client, the Minecraft object with its level and local player), lets the loader's
 * {@link Hooks} fire the loader's events at each step, then reads lines from standard input: a line starting with
 * {@code /} runs as a command the player typed in chat, any other line is chat; the world ticks between lines (an
 * empty line only ticks), and what the player was sent (feedback, chat, errors) and what the server logged are
 * printed. The run ends with the server's {@code /stop} (operators of the owners' level) or at the end of input.
 */
public final class Console {
    /** Where a loader's part hooks in; every method is optional. */
    public interface Hooks {
        default void clientReloadListeners(List<PreparableReloadListener> listeners) {}
        default void serverCreated(MinecraftServer server) {}
        default void serverReloadListeners(List<PreparableReloadListener> listeners) {}
        default void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
                Commands.CommandSelection selection) {}
        default void serverStarting(MinecraftServer server) {}
        default void serverStarted(MinecraftServer server) {}
        /** The player's client has the same mods: tell the loader's networking the channels it can receive. */
        default void clientChannels(ServerPlayer player) {}
        default void playerJoined(ServerPlayer player) {}
        default void startServerTick(MinecraftServer server) {}
        default void endLevelTick(ServerLevel level) {}
        default void endServerTick(MinecraftServer server) {}
        default void playerLeft(ServerPlayer player) {}
        default void serverStopping(MinecraftServer server) {}
        default void serverStopped(MinecraftServer server) {}
        default void clientStarted(Minecraft minecraft) {}
        default void clientJoined(Minecraft minecraft) {}
        default void startClientTick(Minecraft minecraft) {}
        default void endClientTick(Minecraft minecraft) {}
        default void clientLeft(Minecraft minecraft) {}
        /** A packet the server sent the player reaches its client. */
        default void clientReceived(Minecraft minecraft, net.minecraft.network.protocol.Packet<?> packet) {}
        /** What the client sent since the last tick reaches the server as the player's. */
        default void serverReceive(ServerPlayer player) {}
        /** A packet the client sent on its connection reaches the server as the player's. */
        default void serverReceived(ServerPlayer player, net.minecraft.network.protocol.Packet<?> packet) {}
        /** The key mappings the loader added to the controls. */
        default List<net.minecraft.client.KeyMapping> keyMappings() {
            return List.of();
        }
        /** The HUD's layers in draw order, by id; null where vanilla's own HUD is drawn. */
        default Map<Identifier, java.util.function.BiConsumer<net.minecraft.client.gui.GuiGraphicsExtractor,
                net.minecraft.client.DeltaTracker>> hudLayers() {
            return Map.of();
        }
        /** The mods list's config button for a mod: its config screen over {@code parent}; null without one. */
        default net.minecraft.client.gui.screens.Screen modConfigScreen(Minecraft minecraft, String modId,
                net.minecraft.client.gui.screens.Screen parent) {
            return null;
        }
    }

    /** A console line that starts with {@code !}: what the player does with the mouse and keys (README, Start). */
    @FunctionalInterface
    public interface Action {
        /** Runs the action with the words after its verb; an IllegalArgumentException's message is its usage. */
        void run(List<String> args) throws Exception;
    }

    /** The dedicated server: the abstract server with nothing added. */
    private static final class DedicatedServer extends MinecraftServer {
        DedicatedServer(Commands commands) {
            super(commands);
        }
    }

    /** The overworld's type: the builtin one, with the overworld's clock (its day and night). */
    public static final DimensionType OVERWORLD_TYPE = new DimensionType(false, true, 1.0, -64, 384, 384,
            DimensionType.Skybox.OVERWORLD, Optional.of(Identifier.withDefaultNamespace("overworld")));
    private static final int OPERATOR_LEVEL = 4;
    /** What the dedicated server's own stop command asks for: the owners' level. */
    private static final Permission STOP = new Permission("commands.owner", 4);

    private static volatile Console running;
    private final Hooks hooks;
    private final boolean client;
    private final PrintStream out = System.out;
    private int ticksBetween = 1;
    private boolean verbose;
    private boolean auditMixins;
    /** Whether the world allows commands: without ({@code --no-commands}), the player is no operator. */
    private boolean allowCommands = true;
    private boolean stopping;
    private boolean left;
    private EmbeddedChannel channel;
    private EmbeddedChannel clientChannel;
    private MinecraftServer server;
    private ServerLevel overworld;
    private ServerPlayer player;
    private Minecraft minecraft;
    private int playerSeen;
    private int serverSeen;
    private Level shownLevel;
    private final Map<String, Action> actions = new java.util.TreeMap<>();
    /** What each flush prints after the messages: what the player then sees (an open menu, the client's screen). */
    private final List<Runnable> watchers = new java.util.ArrayList<>();
    /** What runs after each client tick: the frame its render loop draws, what the console notes of it. */
    private final List<Runnable> afterClientTick = new java.util.ArrayList<>();

    public Console(Hooks hooks, boolean client) {
        this.hooks = hooks;
        this.client = client;
        running = this;
    }

    /** The console of this run, for the hosts' parts that print what the player sees (a mod's HUD); else null. */
    public static Console running() {
        return running;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** The client, with {@code --client}; else null. */
    public Minecraft minecraft() {
        return minecraft;
    }

    Hooks hooks() {
        return hooks;
    }

    /** Prints a line of the console's output, indented as what the player sees. */
    public void print(String line) {
        out.println("  " + line);
    }

    /** Adds the {@code !verb} line. */
    public void action(String verb, Action action) {
        actions.put(verb, action);
    }

    /** Adds what each flush prints after the messages. */
    public void watch(Runnable watcher) {
        watchers.add(watcher);
    }

    /** Adds what runs after each client tick (as Minecraft's render loop draws a frame after it). */
    public void afterClientTick(Runnable action) {
        afterClientTick.add(action);
    }

    /**
     * Reads {@code --ticks N} (ticks run after each line, default 1), {@code --verbose}, {@code --audit-mixins},
     * {@code --no-commands}.
     */
    public Console options(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--ticks") && i + 1 < args.length) {
                ticksBetween = Math.max(0, Integer.parseInt(args[i + 1]));
            }
            if (args[i].equals("--verbose")) verbose = true;
            if (args[i].equals("--audit-mixins")) auditMixins = true;
            if (args[i].equals("--no-commands")) allowCommands = false;
        }
        return this;
    }

    /** Loads every {@code assets/<namespace>/lang/en_us.json} on the class path as the language. */
    public static void loadLanguage(ResourceManager assets) {
        Map<String, String> entries = new HashMap<>();
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        Gson gson = new Gson();
        for (Identifier id : assets.listAll()) {
            if (!id.getPath().equals("lang/en_us.json")) continue;
            for (Resource resource : assets.getResourceStack(id)) {
                try (Reader reader = resource.openAsReader()) {
                    Map<String, String> read = gson.fromJson(reader, type);
                    if (read != null) entries.putAll(read);
                } catch (IOException | RuntimeException e) {
                    System.err.println("[launcher] could not read " + id + ": " + e);
                }
            }
        }
        Language.inject(new Language(entries));
    }

    /** Starts everything, then runs the console until standard input ends. */
    public void run() throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ResourceManager data = new ClassPathPacks("data", loader);
        ResourceManager assets = new ClassPathPacks("assets", loader);
        loadLanguage(assets);

        server = client ? new IntegratedServer(new Commands()) : new DedicatedServer(new Commands());
        server.setResourceManager(data);
        hooks.serverCreated(server);
        ServerData serverData = new ServerData(server, data);
        serverData.load();
        if (!serverData.problems().isEmpty()) {
            System.err.println("[launcher] " + serverData.problems().size() + " data pack entries did not load"
                    + (verbose ? ":" : " (--verbose lists them)"));
            if (verbose) for (String problem : serverData.problems()) System.err.println("[launcher]   " + problem);
        }
        // The overworld's underground is stone all the way down (a cave dug in it is a cave).
        overworld = addLevel(Level.OVERWORLD, OVERWORLD_TYPE, -1, -1 - OVERWORLD_TYPE.minY() + 1);
        addLevel(Level.NETHER, BuiltinDimensionTypes.NETHER, 31, 4);
        addLevel(Level.END, BuiltinDimensionTypes.END, 48, 4);
        addDataPackLevels(data);

        List<PreparableReloadListener> listeners = new java.util.ArrayList<>();
        hooks.serverReloadListeners(listeners);
        reload(listeners, data);
        // The server's own stop command (the owner of a world in the client may always stop it, as quitting the
        // game does); the loaders' events add the mods' commands.
        server.getCommands().getDispatcher().register(Commands.literal("stop")
                .requires(source -> Commands.hasPermission(STOP).test(source)
                        || source.getEntity() == player && server.isSingleplayerOwner(player.nameAndId()))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
                    stopping = true;
                    return 1;
                }));
        hooks.registerCommands(server.getCommands().getDispatcher(), new CommandBuildContext(server.registryAccess()),
                client ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED);
        hooks.serverStarting(server);
        hooks.serverStarted(server);

        UUID id = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, "Player");
        // Without --client no client plays the player: the server moves it.
        player = client ? new ServerPlayer(server, overworld, profile, ClientInformation.createDefault())
                : new ServerPlayer(server, overworld, profile, ClientInformation.createDefault()) {
                    @Override
                    public boolean isClientAuthoritative() {
                        return false;
                    }
                };
        server.setOperator(player.nameAndId(), allowCommands ? OPERATOR_LEVEL : 0);
        server.setAllowCommands(allowCommands);
        if (client) {
            // The integrated server belongs to the player who opened the world.
            server.setSingleplayerOwner(player.nameAndId());
        }
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // An in-memory channel stands for the socket: what the server sends is kept in its outbound queue.
        channel = new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        hooks.clientChannels(player);
        hooks.playerJoined(player);

        if (client) {
            startClient(assets);
        }
        PlayerActions.register(this);
        ClientActions.register(this);
        if (client) {
            // The client's first tick is on its title screen; from there it opens the console's world, as the player
            // choosing it would.
            tickClient();
            minecraft.createWorldOpenFlows().openWorld(server.getWorldPath(LevelResource.ROOT).getFileName().toString(),
                    () -> {});
            openRequestedWorld();
            // As a player waits for the world to come in around them: the first line waits (a second at most) for the
            // client's player to stand in it, so the server has it on the ground.
            for (int i = 0; i < 20 && clientRunning() && minecraft.player != null && !minecraft.player.onGround(); i++) {
                tick(1);
            }
        }
        if (auditMixins) {
            // Loads every class a mixin targets, so that each mixin is applied (or fails) now.
            for (String line : standin.launch.boot.Launch.audit()) out.println("[launcher] mixins " + line);
        }
        out.println("[launcher] " + (client ? "client with integrated server" : "dedicated server")
                + " ready: player " + profile.name() + (allowCommands ? " (operator level " + OPERATOR_LEVEL + ")"
                : " (no operator: commands not allowed)") + " in "
                + (minecraft != null && minecraft.level != null ? minecraft.level : player.level()).dimension()
                .identifier() + "; type commands (with /) or chat, one per line; /stop ends");
        // The line names the level: a move to another from the first tick on is printed.
        shownLevel = player.level();
        tick(1);
        flush();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!stopping && clientRunning() && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                tick(ticksBetween);
                flush();
                continue;
            }
            out.println("> " + line);
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(playerSource(), line);
            } else if (line.startsWith("!")) {
                act(line.substring(1).strip());
            } else {
                Component chat = Component.literal("<" + profile.name() + "> " + line);
                server.sendSystemMessage(chat);
                for (ServerPlayer p : server.getPlayerList().getPlayers()) p.sendSystemMessage(chat);
            }
            flush();
            runGameTests();
            tick(ticksBetween);
            flush();
        }
        stop();
    }

    /** The game tests a /test line started run to their end first: the world ticks on, and what throws fails the test. */
    private void runGameTests() {
        while (net.minecraft.gametest.framework.GameTestTicker.SINGLETON.isRunning()) {
            try {
                tick(1);
            } catch (RuntimeException | LinkageError | StackOverflowError | AssertionError e) {
                net.minecraft.gametest.framework.GameTestTicker.SINGLETON.failRunning(server, e);
            }
        }
    }

    /** Runs a {@code !} line: its verb's action, or what the console offers when the verb is unknown. */
    private void act(String line) {
        List<String> words = List.of(line.split("\\s+"));
        Action action = actions.get(words.get(0));
        if (action == null) {
            print("Unknown action: !" + words.get(0) + " (known: !" + String.join(", !", actions.keySet()) + ")");
            return;
        }
        try {
            action.run(words.subList(1, words.size()));
        } catch (IllegalArgumentException e) {
            print("!" + words.get(0) + ": " + e.getMessage());
        } catch (Exception e) {
            print("!" + words.get(0) + " failed: " + e);
        }
    }

    /**
     * A level of the server with flat ground ({@code depth} layers of stone whose top is at {@code padY}), its
     * origin's chunks loaded.
     */
    private ServerLevel addLevel(ResourceKey<Level> dimension, DimensionType type, int padY, int depth) {
        // At least four layers of stone over the void: room to dig a little (a seam's opening, a trapdoor) without
        // falling out.
        List<net.minecraft.world.level.block.state.BlockState> layers = new java.util.ArrayList<>(
                java.util.Collections.nCopies(padY + 1 - depth - type.minY(), Blocks.AIR.defaultBlockState()));
        layers.addAll(java.util.Collections.nCopies(depth, Blocks.STONE.defaultBlockState()));
        ServerLevel level = new ServerLevel(server, server.registryAccess(), dimension, type, 0L);
        level.getChunkSource().setGenerator(new net.minecraft.world.level.chunk.ChunkGenerator(
                new net.minecraft.world.level.biome.BiomeSource(java.util.Set.of()), layers));
        server.addLevel(dimension, level);
        for (int cx = -1; cx <= 0; cx++) {
            for (int cz = -1; cz <= 0; cz++) level.getChunk(cx, cz);
        }
        return level;
    }

    /** One level per {@code data/<ns>/dimension/<id>.json} whose "type" is a builtin dimension type. */
    private void addDataPackLevels(ResourceManager data) {
        data.listResources("dimension", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring("dimension/".length(), file.getPath().length() - ".json".length());
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
            try (Reader reader = resource.openAsReader()) {
                String typeId = JsonParser.parseReader(reader).getAsJsonObject().get("type").getAsString();
                DimensionType type = BuiltinDimensionTypes.BY_ID.get(Identifier.parse(typeId));
                if (type == null) {
                    System.err.println("[launcher] dimension " + id + ": unknown dimension type " + typeId);
                    return;
                }
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
                if (server.getLevel(key) == null) {
                    ServerLevel level = new ServerLevel(server, server.registryAccess(), key, type, 0L);
                    server.addLevel(key, level);
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[launcher] dimension " + id + ": " + e);
            }
        });
    }

    /** The client starts, as the game does, on its title screen. */
    private void startClient(ResourceManager assets) {
        ReloadableResourceManager resources = new ReloadableResourceManager(PackType.CLIENT_RESOURCES, assets);
        minecraft = new Minecraft(Path.of("").toAbsolutePath().toFile(), resources);
        List<PreparableReloadListener> listeners = new java.util.ArrayList<>();
        hooks.clientReloadListeners(listeners);
        listeners.forEach(resources::registerReloadListener);
        minecraft.reloadResourcePacks().join();
        hooks.clientStarted(minecraft);
        minecraft.gui.setScreen(new TitleScreen());
    }

    /** Whether the client, when there is one, still runs (its stop ends the run, as closing the game does). */
    private boolean clientRunning() {
        return minecraft == null || minecraft.isRunning();
    }

    /**
     * What the client asked to open (a world chosen from the list, a new world made) is the console's world: the
     * client joins it as the player, once; a later request finds it there already. A new world's settings give the
     * player their game mode, as that world would have.
     */
    private void openRequestedWorld() {
        if (WorldOpenFlows.REQUESTS.isEmpty()) return;
        for (WorldOpenFlows.Request request : WorldOpenFlows.REQUESTS) {
            if (request.settings() != null) player.setGameMode(request.settings().gameType());
        }
        WorldOpenFlows.REQUESTS.clear();
        if (clientChannel != null) return;
        GameProfile profile = player.getGameProfile();
        Connection clientConnection = new Connection(PacketFlow.CLIENTBOUND);
        // Its in-memory channel keeps what the client sends until the server takes it (Hooks.serverReceived).
        clientChannel = new EmbeddedChannel(clientConnection);
        ClientPacketListener connection = new ClientPacketListener(clientConnection, server.registryAccess());
        // As the login packet tells a client, its level is the one the player joined in.
        ClientLevel level = new ClientLevel(player.level().dimension(), player.level().dimensionType(),
                server.registryAccess(), new CardinalLighting());
        connection.setLevel(level);
        LocalPlayer local = new LocalPlayer(level, profile, connection);
        // As the login packet tells a client, the local player has the id of its server player.
        local.setId(player.getId());
        level.addEntity(local);
        minecraft.setLevel(level, local, connection, new MultiPlayerGameMode(connection, player.gameMode()),
                (IntegratedServer) server);
        // As Minecraft's client does on joining, it tells the server its settings (its view distance).
        connection.send(new net.minecraft.network.protocol.common.ServerboundClientInformationPacket(
                minecraft.options.buildPlayerInformation()));
        hooks.clientJoined(minecraft);
    }

    /** Runs the reload listeners over the data, one after the other, on this thread. */
    private static void reload(List<PreparableReloadListener> listeners, ResourceManager data) {
        ReloadableResourceManager resources = new ReloadableResourceManager(PackType.SERVER_DATA, data);
        listeners.forEach(resources::registerReloadListener);
        resources.createReload(Map.of()).join();
    }

    /** A command source for the player, as when they type in chat: their feedback comes back to them. */
    CommandSourceStack playerSource() {
        return player.createCommandSourceStack();
    }

    /** Runs {@code count} ticks of the server (and its levels), and of the client when there is one. */
    public void tick(int count) {
        for (int i = 0; i < count && clientRunning(); i++) {
            hooks.startServerTick(server);
            server.tickServer();
            for (ServerLevel level : server.getAllLevels()) {
                level.tick();
                hooks.endLevelTick(level);
            }
            // The server's network ticks the console player's connection, as it does each connected client's.
            if (!player.isRemoved()) {
                player.connection.tick();
            }
            server.tickGameTests();
            hooks.endServerTick(server);
            // The packets sent to the player reach its client, when there is one (they wait while it is on its
            // title screen); else nothing reads them.
            boolean delivered = minecraft == null || clientChannel != null;
            for (Object sent; delivered && (sent = channel.readOutbound()) != null; ) {
                if (minecraft != null && sent instanceof net.minecraft.network.protocol.Packet<?> packet) {
                    hooks.clientReceived(minecraft, packet);
                    // Vanilla's play packets (entities, time) go to the client's packet listener.
                    if (packet instanceof net.minecraft.network.protocol.game.ClientGamePacket game) {
                        game.handle(minecraft.getConnection());
                    }
                }
            }
            if (minecraft != null) {
                tickClient();
                if (clientChannel == null) continue;
                hooks.serverReceive(player);
                for (Object sent; (sent = clientChannel.readOutbound()) != null; ) {
                    if (sent instanceof net.minecraft.network.protocol.Packet<?> packet) {
                        hooks.serverReceived(player, packet);
                        if (packet instanceof net.minecraft.network.protocol.game.ServerGamePacket game) {
                            game.handle(player.connection);
                        }
                    }
                }
            }
        }
    }

    /** One tick of the client; then the world it asked to open, if it asked, opens; then it draws a frame. */
    private void tickClient() {
        hooks.startClientTick(minecraft);
        minecraft.tick();
        hooks.endClientTick(minecraft);
        openRequestedWorld();
        if (minecraft.isRunning()) for (Runnable action : afterClientTick) action.run();
    }

    /** Prints what the player was sent and what the server logged since the last call. */
    public void flush() {
        if (!left && !server.getPlayerList().getPlayers().contains(player)) {
            left = true;
            var details = player.connection.getConnection().getDisconnectionDetails();
            out.println("[launcher] " + player.getGameProfile().name() + " left the game"
                    + (details != null ? ": " + details.reason().getString() : ""));
        }
        List<Component> received = player.receivedMessages;
        for (; playerSeen < received.size(); playerSeen++) {
            out.println("  " + received.get(playerSeen).getString());
        }
        List<Component> logged = server.systemMessages();
        for (; serverSeen < logged.size(); serverSeen++) {
            out.println("  [server] " + logged.get(serverSeen).getString());
        }
        if (player.level() != shownLevel) {
            // A portal or a teleport took the player to another level: what they now see around them.
            if (shownLevel != null) {
                out.println(String.format(java.util.Locale.ROOT, "  %s is now in %s at %.1f %.1f %.1f",
                        player.getGameProfile().name(), player.level().dimension().identifier(), player.getX(),
                        player.getY(), player.getZ()));
            }
            shownLevel = player.level();
        }
        for (Runnable watcher : watchers) watcher.run();
        out.flush();
    }

    private void stop() {
        if (minecraft != null) hooks.clientLeft(minecraft);
        hooks.playerLeft(player);
        left = true;
        server.getPlayerList().remove(player);
        hooks.serverStopping(server);
        server.saveAllChunks(false, true, false);
        hooks.serverStopped(server);
        flush();
        out.println("[launcher] stopped after " + server.getTickCount() + " ticks");
    }

    /** Reads a whole class path resource as text, or null. */
    public static String readResource(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
