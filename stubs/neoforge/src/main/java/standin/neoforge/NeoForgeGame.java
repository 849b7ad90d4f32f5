// Stand-in launcher for NeoForge: constructs the @Mod classes, posts FML's and NeoForge's events as the console runs.
package standin.neoforge;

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
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import standin.launch.Console;
import standin.launch.boot.ModFiles;

/** FML's and NeoForge's part of a run, after the mixins are set up. */
final class NeoForgeGame implements Console.Hooks {
    /** Each mod's container, by mod id, with the extension points it registered. */
    private final Map<String, ModContainer> containers = new java.util.LinkedHashMap<>();
    private final RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
    private final RegisterGuiLayersEvent guiLayers = new RegisterGuiLayersEvent(vanillaGuiLayers());
    private final List<IEventBus> modBuses;
    private final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
    private MinecraftServer server;

    private NeoForgeGame(List<IEventBus> modBuses) {
        this.modBuses = modBuses;
    }

    static void start(List<ModFiles.ModFile> files, boolean client, String[] args) throws Exception {
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLEnvironment.set(dist, true);
        Set<String> ids = new LinkedHashSet<>(List.of("minecraft", "neoforge"));
        for (ModFiles.ModFile file : files) {
            ids.addAll(file.modIds());
            for (String id : file.modIds()) LoadingModList.get().add(new LoadingModList.ModFileInfo(id, file.root()));
        }
        ModList.set(new ModList(ids));

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<IEventBus> buses = new ArrayList<>();
        Map<String, ModContainer> containers = new java.util.LinkedHashMap<>();
        for (ModFiles.ModFile file : files) {
            for (String[] entry : file.entries()) {
                // A new bus and container for every @Mod entry, where FML gives each mod id one of
                // each, shared by all its @Mod classes; if two entries share an id they get
                // separate buses here, and the later container replaces the earlier.
                IEventBus modBus = BusBuilder.builder().build();
                ModContainer container = new ModContainer();
                containers.put(entry[0], container);
                construct(Class.forName(entry[1], true, loader), modBus, container, dist);
                buses.add(modBus);
            }
        }
        NeoForgeGame game = new NeoForgeGame(buses);
        game.containers.putAll(containers);
        try {
            game.register();
            if (client) game.clientSetup();
        } catch (RuntimeException e) {
            // FML stops the start at a failed loading event and shows the error instead of the game.
            throw new IllegalStateException("NeoForge mod loading failed: " + e.getMessage(), e);
        }
        new Console(game, client).options(args).run();
    }

    /** Calls the constructor FML would: its parameters are any of the mod bus, the container and the side. */
    private static void construct(Class<?> type, IEventBus modBus, ModContainer container, Dist dist) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Class<?>[] params = constructor.getParameterTypes();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            if (params[i] == IEventBus.class) values[i] = modBus;
            else if (params[i] == ModContainer.class) values[i] = container;
            else if (params[i] == Dist.class) values[i] = dist;
            else throw new IllegalStateException(type.getName() + ": a @Mod constructor cannot take " + params[i]);
        }
        constructor.setAccessible(true);
        try {
            constructor.newInstance(values);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : new IllegalStateException(e.getCause());
        }
    }

    private void postToMods(Event event) {
        for (IEventBus bus : modBuses) bus.post(event);
    }

    /** The registration phase: one RegisterEvent per registry (entries bound into it), then attributes and payloads. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void register() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        Map<ResourceKey<?>, Registry<?>> registries = new java.util.HashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            keys.add(registry.key());
            registries.put(registry.key(), registry);
        }
        keys.add(NeoForgeRegistries.Keys.ATTACHMENT_TYPES);
        keys.add(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        registries.put(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, NeoForgeRegistries.ATTACHMENT_TYPES);
        registries.put(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        // Only the built-in registries and NeoForge's two get a RegisterEvent; NeoForge also posts
        // it for registries that mods create, which never get one here.
        for (ResourceKey<? extends Registry<?>> key : keys) {
            RegisterEvent event = new RegisterEvent(key);
            postToMods(event);
            Registry registry = registries.get(key);
            if (registry == null) continue;
            for (Map.Entry<Identifier, Object> entry : event.getEntries().entrySet()) {
                Registry.register(registry, entry.getKey(), entry.getValue());
            }
        }
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        postToMods(attributes);
        attributes.getAttributes().forEach(DefaultAttributes::put);
        postToMods(payloads);
    }

    /** The client's registration events on the mod bus, then client setup (with its queued work). */
    private void clientSetup() {
        postToMods(keyMappings);
        postToMods(new RegisterParticleProvidersEvent());
        postToMods(new RegisterMenuScreensEvent());
        NeoForgeRendering.register(modBuses);
        postToMods(guiLayers);
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        postToMods(setup);
        setup.runEnqueuedWork();
    }

    /** The HUD's own layers, in order: every layer id {@link VanillaGuiLayers} names. */
    private static List<Identifier> vanillaGuiLayers() {
        List<Identifier> layers = new ArrayList<>();
        for (java.lang.reflect.Field field : VanillaGuiLayers.class.getFields()) {
            if (field.getType() != Identifier.class) continue;
            try {
                layers.add((Identifier) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return layers;
    }

    @Override
    public void clientReloadListeners(List<PreparableReloadListener> listeners) {
        AddClientReloadListenersEvent event = new AddClientReloadListenersEvent();
        postToMods(event);
        listeners.addAll(event.getListeners().values());
    }

    @Override
    public void serverReloadListeners(List<PreparableReloadListener> listeners) {
        AddServerReloadListenersEvent event = new AddServerReloadListenersEvent();
        NeoForge.EVENT_BUS.post(event);
        listeners.addAll(event.getListeners().values());
        // NeoForge's own: the global loot modifiers.
        LootModifierManager lootModifiers = new LootModifierManager(server.registryAccess());
        CommonHooks.setLootModifierManager(lootModifiers);
        listeners.add(lootModifiers);
    }

    @Override
    public void serverCreated(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
            Commands.CommandSelection selection) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection, context));
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void clientChannels(ServerPlayer player) {
        // Every connection is marked as NeoForge's and given every payload not sent to the server,
        // with none of the version check or channel negotiation NeoForge does while the client is
        // configured; optional and required payloads are treated alike.
        player.connection.neoforge$setConnectionType(ConnectionType.NEOFORGE);
        for (PayloadRegistrar registrar : payloads.getRegistrars()) {
            for (PayloadRegistrar.Registration registration : registrar.getRegistrations()) {
                if (registration.flow() != PacketFlow.SERVERBOUND) {
                    player.connection.neoforge$channels().add(registration.type().id());
                }
            }
        }
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        // Posted at each join, after the player is already in play, where NeoForge posts it while
        // the connection is being configured; the event here takes no tasks, so none ever run.
        postToMods(new RegisterConfigurationTasksEvent());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void endLevelTick(ServerLevel level) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
    }

    @Override
    public void endServerTick(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    @Override
    public void clientReceived(Minecraft minecraft, Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            receive(custom.payload(), PacketFlow.CLIENTBOUND, minecraft.player);
        }
    }

    @Override
    public void serverReceived(ServerPlayer player, Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            receive(custom.payload(), PacketFlow.SERVERBOUND, player);
        }
    }

    /** Hands a payload to the handler registered for its type and direction, with the receiving side's player. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void receive(CustomPacketPayload payload, PacketFlow flow, Player player) {
        for (PayloadRegistrar registrar : payloads.getRegistrars()) {
            for (PayloadRegistrar.Registration registration : registrar.getRegistrations()) {
                if (registration.flow() == flow && registration.type().id().equals(payload.type().id())) {
                    // The context gives only the player, and the handler runs at once within this
                    // call, where NeoForge by default runs play payload handlers on the game's
                    // main thread.
                    IPayloadContext context = () -> player;
                    ((IPayloadHandler) registration.handler()).handle(payload, context);
                    return;
                }
            }
        }
    }

    @Override
    public void clientJoined(Minecraft minecraft) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.player));
    }

    @Override
    public void startClientTick(Minecraft minecraft) {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
    }

    @Override
    public void endClientTick(Minecraft minecraft) {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void clientLeft(Minecraft minecraft) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    public List<KeyMapping> keyMappings() {
        return keyMappings.getMappings();
    }

    /** The HUD's layers as RegisterGuiLayersEvent left them (the vanilla ones, which vanilla draws, have none). */
    @Override
    public Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hudLayers() {
        Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new java.util.LinkedHashMap<>();
        for (RegisterGuiLayersEvent.Entry entry : guiLayers.getLayers()) layers.put(entry.id(), entry.layer());
        return layers;
    }

    /** The mods list's config button: the mod's IConfigScreenFactory extension point, over the list. */
    @Override
    public Screen modConfigScreen(Minecraft minecraft, String modId, Screen parent) {
        ModContainer container = containers.get(modId);
        if (container == null) return null;
        return container.getCustomExtension(IConfigScreenFactory.class)
                .map(factory -> factory.createScreen(container, parent)).orElse(null);
    }
}
