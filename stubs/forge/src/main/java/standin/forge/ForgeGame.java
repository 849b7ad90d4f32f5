// Stand-in launcher for Forge: constructs the @Mod classes, posts FML's and Forge's events at the console's steps.
package standin.forge;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.common.util.LogicalSidedProvider;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.network.GatherLoginConfigurationTasksEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.NetworkContext;
import net.minecraftforge.network.payload.PayloadFlow;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import standin.launch.Console;
import standin.launch.boot.ModFiles;

/** FML's and Forge's part of a run, after the mixins are set up. */
final class ForgeGame implements Console.Hooks {
    /** Each mod's container, by mod id, with the extension points it registered. */
    private final Map<String, FMLModContainer> containers = new java.util.LinkedHashMap<>();
    private final RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
    /** The HUD's layers, as AddGuiOverlayLayersEvent left them. */
    private final ForgeLayeredDraw layeredDraw = new ForgeLayeredDraw();
    private final List<BusGroup> modBusGroups;

    private ForgeGame(List<BusGroup> modBusGroups) {
        this.modBusGroups = modBusGroups;
    }

    static void start(List<ModFiles.ModFile> files, boolean client, String[] args) throws Exception {
        // FML sets production to false in a development environment, but this launcher always runs
        // as production.
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLEnvironment.production = true;
        Set<String> ids = new LinkedHashSet<>(List.of("minecraft", "forge"));
        for (ModFiles.ModFile file : files) {
            ids.addAll(file.modIds());
            for (String id : file.modIds()) LoadingModList.get().add(new LoadingModList.ModFileInfo(id, file.root()));
        }
        ModList.set(ids);

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<BusGroup> groups = new ArrayList<>();
        Map<String, FMLModContainer> containers = new java.util.LinkedHashMap<>();
        // Mods are constructed on this thread, one after another, in the order their files and
        // entries come. FML sorts mods by their declared dependencies and constructs them on its
        // mod-loading worker threads.
        for (ModFiles.ModFile file : files) {
            for (String[] entry : file.entries()) {
                BusGroup group = new BusGroup();
                FMLModContainer container = new FMLModContainer();
                containers.put(entry[0], container);
                FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(container, group);
                construct(Class.forName(entry[1], true, loader), context);
                groups.add(group);
            }
        }
        ForgeGame game = new ForgeGame(groups);
        game.containers.putAll(containers);
        try {
            game.register();
            if (client) game.clientSetup();
        } catch (RuntimeException e) {
            // FML stops the start at a failed loading event and shows the error instead of the game.
            throw new IllegalStateException("Forge mod loading failed: " + e.getMessage(), e);
        }
        new Console(game, client).options(args).run();
    }

    /** Calls the constructor FML would: with the loading context, or with nothing. */
    private static void construct(Class<?> type, FMLJavaModLoadingContext context) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Class<?>[] params = constructor.getParameterTypes();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            if (params[i] == FMLJavaModLoadingContext.class) values[i] = context;
            else throw new IllegalStateException(type.getName() + ": a @Mod constructor cannot take " + params[i]);
        }
        constructor.setAccessible(true);
        try {
            constructor.newInstance(values);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : new IllegalStateException(e.getCause());
        }
    }

    /** The registration phase: one RegisterEvent per registry (entries bound into it), attributes, common setup. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void register() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        Map<ResourceKey<?>, Registry<?>> registries = new java.util.HashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            keys.add(registry.key());
            registries.put(registry.key(), registry);
        }
        keys.add(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        registries.put(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                ForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        for (ResourceKey<? extends Registry<?>> key : keys) {
            for (BusGroup group : modBusGroups) {
                RegisterEvent event = new RegisterEvent(key);
                RegisterEvent.getBus(group).post(event);
                Registry registry = registries.get(key);
                if (registry == null) continue;
                for (Map.Entry<Identifier, Object> entry : event.getEntries().entrySet()) {
                    Registry.register(registry, entry.getKey(), entry.getValue());
                }
            }
        }
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        EntityAttributeCreationEvent.BUS.post(attributes);
        attributes.getAttributes().forEach(DefaultAttributes::put);
        // Each mod's common setup is posted in turn on this thread, whereas FML dispatches it to
        // its mod-loading worker threads.
        for (BusGroup group : modBusGroups) FMLCommonSetupEvent.getBus(group).post(new FMLCommonSetupEvent());
    }

    /** The client's registration events (keys, particles, renderers, HUD layers), then client setup. */
    private void clientSetup() {
        RegisterKeyMappingsEvent.BUS.post(keyMappings);
        RegisterParticleProvidersEvent.BUS.post(new RegisterParticleProvidersEvent());
        registerRenderers();
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(layeredDraw));
        // FML runs client setup on its worker threads and runs the queued work afterwards on the
        // main thread. Here both happen at once, one mod after another.
        for (BusGroup group : modBusGroups) {
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            FMLClientSetupEvent.getBus(group).post(setup);
            setup.runEnqueuedWork();
        }
    }

    /** The mods' entity and block entity renderers join the game's (their model layers join at createRoots). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerRenderers() {
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        EntityRenderersEvent.RegisterRenderers.BUS.post(renderers);
        renderers.getEntityRenderers().forEach((type, provider) ->
                EntityRenderers.register((EntityType) type, (EntityRendererProvider) provider));
        renderers.getBlockEntityRenderers().forEach((type, provider) ->
                BlockEntityRenderers.register((BlockEntityType) type, (BlockEntityRendererProvider) provider));
    }

    @Override
    public void clientReloadListeners(List<PreparableReloadListener> listeners) {
        RegisterClientReloadListenersEvent event = new RegisterClientReloadListenersEvent();
        RegisterClientReloadListenersEvent.BUS.post(event);
        listeners.addAll(event.getListeners());
    }

    @Override
    public void serverReloadListeners(List<PreparableReloadListener> listeners) {
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        AddReloadListenerEvent.BUS.post(event);
        listeners.addAll(event.getListeners());
        // Forge's own: the global loot modifiers.
        LootModifierManager lootModifiers = new LootModifierManager(
                ServerLifecycleHooks.getCurrentServer().registryAccess());
        ForgeHooks.setLootModifierManager(lootModifiers);
        listeners.add(lootModifiers);
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
            Commands.CommandSelection selection) {
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher, selection, context));
    }

    @Override
    public void serverCreated(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        // The console's thread is the server's main thread: payload handlers run on it.
        LogicalSidedProvider.PACKETS.set(false, new PacketProcessor(Thread.currentThread()));
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        ServerStartingEvent.BUS.post(new ServerStartingEvent(server));
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
    }

    /** The login's channel check on the server: the client's channels (the same, at their versions) it accepts. */
    @Override
    public void clientChannels(ServerPlayer player) {
        java.util.Set<Identifier> remote = NetworkContext.get(player.connection.getConnection()).getRemoteChannels();
        // Forge checks the versions the client actually announced. Here the client is taken to
        // have every built channel at this side's own protocol version, so a channel is left out
        // only when its own server test refuses that.
        for (Channel<?> channel : Channel.all()) {
            if (!channel.serverAccepts(Channel.VersionTest.Status.PRESENT, channel.getProtocolVersion())) continue;
            remote.add(channel.getName());
            for (PayloadFlow.Payload payload : channel.getPayloads()) {
                if (payload.clientbound()) remote.add(payload.type().id());
            }
        }
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        // This is posted with nothing to act on, just before the logged-in event. Forge posts it
        // during the configuration phase, with the connection, and runs the tasks its listeners
        // add before play begins.
        GatherLoginConfigurationTasksEvent.BUS.post(new GatherLoginConfigurationTasksEvent());
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void endLevelTick(ServerLevel level) {
        // Only the end of each level tick posts here; Forge also posts a Pre event before the
        // tick.
        TickEvent.LevelTickEvent.Post.BUS.post(new TickEvent.LevelTickEvent.Post(LogicalSide.SERVER, level));
    }

    @Override
    public void endServerTick(MinecraftServer server) {
        // Only the end of each server tick posts here; Forge also posts a Pre event before the
        // tick.
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerStoppedEvent.BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    @Override
    public void clientStarted(Minecraft minecraft) {
        LogicalSidedProvider.PACKETS.set(true, new PacketProcessor(Thread.currentThread()));
    }

    /** The login's channel check on the client: the server's channels it accepts at their versions, then in. */
    @Override
    public void clientJoined(Minecraft minecraft) {
        java.util.Set<Identifier> remote =
                NetworkContext.get(minecraft.getConnection().getConnection()).getRemoteChannels();
        // The client side makes the same assumption: the server is taken to have each channel at
        // the client's own protocol version, rather than the one it announced.
        for (Channel<?> channel : Channel.all()) {
            if (!channel.clientAccepts(Channel.VersionTest.Status.PRESENT, channel.getProtocolVersion())) continue;
            remote.add(channel.getName());
            for (PayloadFlow.Payload payload : channel.getPayloads()) {
                if (payload.serverbound()) remote.add(payload.type().id());
            }
        }
        ClientPlayerNetworkEvent.LoggingIn.BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.player));
    }

    @Override
    public void clientReceived(Minecraft minecraft, Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            var connection = minecraft.getConnection();
            Channel.receive(custom.payload(), new CustomPayloadEvent.Context(connection.getConnection(), true, null),
                    connection.registryAccess());
        }
    }

    @Override
    public void serverReceived(ServerPlayer player, Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            Channel.receive(custom.payload(),
                    new CustomPayloadEvent.Context(player.connection.getConnection(), false, player),
                    player.registryAccess());
        }
    }

    @Override
    public void startClientTick(Minecraft minecraft) {
        TickEvent.ClientTickEvent.Pre.BUS.post(new TickEvent.ClientTickEvent.Pre());
    }

    @Override
    public void endClientTick(Minecraft minecraft) {
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    @Override
    public void clientLeft(Minecraft minecraft) {
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
    }

    @Override
    public List<KeyMapping> keyMappings() {
        return keyMappings.getMappings();
    }

    /**
     * The HUD's layers from the layered draw: the stack before sleep (under the rest), then the hotbar's (the
     * vanilla ones, which vanilla draws, have none).
     */
    @Override
    public Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hudLayers() {
        Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new java.util.LinkedHashMap<>();
        for (Identifier stack : List.of(ForgeLayeredDraw.PRE_SLEEP_STACK, ForgeLayeredDraw.HOTBAR_AND_DECOS)) {
            for (ForgeLayeredDraw.Entry entry : layeredDraw.getStack(stack)) layers.put(entry.id(), entry.layer());
        }
        return layers;
    }

    /** The mods list's config button: the mod's ConfigScreenFactory extension, over the list. */
    @Override
    public Screen modConfigScreen(Minecraft minecraft, String modId, Screen parent) {
        FMLModContainer container = containers.get(modId);
        if (container == null) return null;
        return container.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class)
                .map(factory -> factory.screenFunction().apply(minecraft, parent)).orElse(null);
    }
}
