// Stand-in launcher for Fabric: runs the mods' entrypoints and fires Fabric API's events from the console's steps.
package standin.fabric;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.gametest.v1.FabricClientGameTest;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

import standin.launch.Console;

/** Fabric Loader's and Fabric API's part of a run, after the mixins are set up. */
final class FabricGame implements Console.Hooks {
    /** Fabric API's client game tests, when they are switched on ({@code -Dfabric.client.gametest}); else null. */
    private ClientGameTests gameTests;

    private FabricGame() {}

    static void start(List<FabricLaunch.ModMetadata> mods, boolean client, String[] args) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setEnvironmentType(client ? EnvType.CLIENT : EnvType.SERVER);
        loader.setGameDir(Path.of(""));
        for (String builtIn : List.of("java", "minecraft", "fabricloader", "fabric-api")) loader.addMod(builtIn);
        for (FabricLaunch.ModMetadata mod : mods) loader.addMod(mod.id());

        for (ModInitializer entry : entrypoints(mods, "main", ModInitializer.class)) entry.onInitialize();
        if (client) {
            for (ClientModInitializer entry : entrypoints(mods, "client", ClientModInitializer.class)) {
                entry.onInitializeClient();
            }
        }
        FabricGame game = new FabricGame();
        Console console = new Console(game, client);
        if (client && System.getProperty("fabric.client.gametest") != null) {
            game.gameTests = new ClientGameTests(
                    entrypoints(mods, "fabric-client-gametest", FabricClientGameTest.class), console::print);
        }
        console.options(args).run();
    }

    /** Creates the named entrypoint of every mod: a class (made with its no-argument constructor) or class::field. */
    static <T> List<T> entrypoints(List<FabricLaunch.ModMetadata> mods, String name, Class<T> type) throws Exception {
        List<T> out = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (FabricLaunch.ModMetadata mod : mods) {
            for (String value : mod.entrypoints().getOrDefault(name, List.of())) {
                int sep = value.indexOf("::");
                Class<?> owner = Class.forName(sep < 0 ? value : value.substring(0, sep), true, loader);
                Object made;
                if (sep < 0) {
                    made = owner.getDeclaredConstructor().newInstance();
                } else {
                    // Only a public static field can follow the "::" here, since getField finds
                    // public members and get(null) needs a static one. Fabric Loader's default
                    // adapter also accepts a static method reference in that place, which in this
                    // stub fails with NoSuchFieldException.
                    Field field = owner.getField(value.substring(sep + 2));
                    made = field.get(null);
                }
                out.add(type.cast(made));
            }
        }
        return out;
    }

    @Override
    public void clientReloadListeners(List<PreparableReloadListener> listeners) {
        listeners.addAll(ResourceLoader.get(PackType.CLIENT_RESOURCES).listeners().values());
    }

    @Override
    public void serverReloadListeners(List<PreparableReloadListener> listeners) {
        listeners.addAll(ResourceLoader.get(PackType.SERVER_DATA).listeners().values());
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
            Commands.CommandSelection selection) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @Override
    public void clientChannels(ServerPlayer player) {
        // Every clientbound play payload type that has been registered is taken as a channel the
        // client can receive, with no registration exchange. In Fabric API the remote channels
        // come from what the client announces when it connects.
        ServerPlayNetworking.setRemoteChannels(player, PayloadTypeRegistry.clientboundPlay().entries().keySet());
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> player.connection.send(new ClientboundCustomPayloadPacket(payload)), player.getServer());
    }

    @Override
    public void endLevelTick(ServerLevel level) {
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
    }

    @Override
    public void endServerTick(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, player.getServer());
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    @Override
    public void clientReceived(Minecraft minecraft, net.minecraft.network.protocol.Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            ClientPlayNetworking.receive(custom.payload());
        }
    }

    @Override
    public void serverReceive(ServerPlayer player) {
        // Payloads taken from the client side's outgoing store are passed straight to the server's
        // handlers for this player during this call. In Fabric API they cross the connection as
        // custom payload packets.
        for (var payload : ClientPlayNetworking.drainOutgoing()) {
            ServerPlayNetworking.receive(player, payload);
        }
    }

    @Override
    public void clientJoined(Minecraft minecraft) {
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(minecraft.getConnection(),
                payload -> minecraft.getConnection().send(new ServerboundCustomPayloadPacket(payload)),
                minecraft);
    }

    @Override
    public void startClientTick(Minecraft minecraft) {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
    }

    @Override
    public void endClientTick(Minecraft minecraft) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        if (gameTests != null) gameTests.clientTick(minecraft);
    }

    @Override
    public List<KeyMapping> keyMappings() {
        return KeyMappingHelper.mappings();
    }

    /** Fabric API's HUD elements in their order (the vanilla anchors, which vanilla draws, have none). */
    @Override
    public Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hudLayers() {
        Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new LinkedHashMap<>();
        for (HudElementRegistry.Entry entry : HudElementRegistry.elements()) layers.put(entry.id(), entry.element());
        return layers;
    }

    /**
     * Fabric has no mods list of its own: Mod Menu's, when it is there, opens the config screen from the factory
     * the mod's {@code modmenu} entrypoint gave it (Mod Menu's stand-in lives in stubs/mods, built on this one).
     */
    @Override
    public Screen modConfigScreen(Minecraft minecraft, String modId, Screen parent) {
        if (!FabricLoader.getInstance().isModLoaded("modmenu")) return null;
        try {
            Class<?> modMenu = Class.forName("com.terraformersmc.modmenu.ModMenu", true,
                    Thread.currentThread().getContextClassLoader());
            return (Screen) modMenu.getMethod("getConfigScreen", String.class, Screen.class)
                    .invoke(null, modId, parent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod Menu could not open the config screen of " + modId, e);
        }
    }

    @Override
    public void clientLeft(Minecraft minecraft) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.getConnection(), minecraft);
    }
}
