// Stand-in for Minecraft's Minecraft: only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLScancode;

/**
 * The client: holds its level, player, options, GUI, renderers and sound manager, runs queued tasks
 * on its own thread and ticks them all.
 */
public class Minecraft {
    private static @Nullable Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final MouseHandler mouseHandler;
    public LevelRenderer levelRenderer;
    private final LevelExtractor levelExtractor;
    public ParticleEngine particleEngine;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;
    private final Window window = new Window(854, 480);
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache(PlayerSkin.DEFAULT);
    private final EntityModelSet entityModels = new EntityModelSet(LayerDefinitions.createRoots());
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this.itemModelResolver,
            this.entityModels, this.playerSkinRenderCache);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final GameNarrator narrator = new GameNarrator();
    private final ReloadableResourceManager resourceManager;
    private final PackRepository resourcePackRepository;
    private @Nullable ClientPacketListener connection;
    private @Nullable IntegratedServer singleplayerServer;
    private @Nullable Entity cameraEntity;
    private boolean pause;
    private boolean running = true;
    private long frameTimeNs;

    /** The resource packs are the folder packs in the game folder's {@code resourcepacks/}; the atlases reload first. */
    public Minecraft(File gameDirectory, ReloadableResourceManager resourceManager) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.resourceManager = resourceManager;
        this.resourcePackRepository = new PackRepository(
                new FolderRepositorySource(gameDirectory.toPath().resolve("resourcepacks")));
        resourceManager.registerReloadListener(this.atlasManager);
        this.options = new Options(this, gameDirectory);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        this.levelExtractor = new LevelExtractor(this.levelRenderer);
        this.particleEngine = new ParticleEngine(null);
        this.mouseHandler = new MouseHandler(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Enters a level as the given player, with the connection and game mode that go with it. */
    public void setLevel(@Nullable ClientLevel level, @Nullable LocalPlayer player, @Nullable ClientPacketListener connection,
            @Nullable MultiPlayerGameMode gameMode, @Nullable IntegratedServer server) {
        this.level = level;
        this.player = player;
        this.connection = connection;
        this.gameMode = gameMode;
        this.singleplayerServer = server;
        this.cameraEntity = player;
        this.particleEngine.setLevel(level);
        this.levelExtractor.setLevel(level);
    }

    public void execute(Runnable task) {
        if (this.isSameThread()) {
            task.run();
        } else {
            synchronized (this.tasks) {
                this.tasks.add(task);
            }
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.thread;
    }

    /** One client tick: queued tasks, the screen, the HUD, the level (its time) and its particles. */
    public void tick() {
        long start = System.nanoTime();
        while (true) {
            Runnable task;
            synchronized (this.tasks) {
                task = this.tasks.poll();
            }
            if (task == null) break;
            task.run();
        }
        // A world opened to LAN still pauses here; Minecraft pauses only while the integrated
        // server is not published.
        this.pause = this.gui.screen() != null && this.gui.screen().isPauseScreen() && this.singleplayerServer != null;
        if (!this.pause) this.deltaTracker.advance();
        if (this.gui.screen() != null) this.gui.screen().tick();
        this.gui.hud.tick();
        if (this.rightClickDelay > 0) this.rightClickDelay--;
        if (this.player != null && this.gameMode != null && this.level != null && !this.pause) {
            this.gameMode.tick();
            this.hitResult = pick();
            if (this.gui.screen() == null) handleKeybinds();
        }
        if (this.level != null && !this.pause) this.level.tickEntities();
        if (this.level != null && !this.pause) this.level.tick();
        if (this.level != null && !this.pause) this.particleEngine.tick();
        this.frameTimeNs = System.nanoTime() - start;
    }

    private int rightClickDelay;

    /** What the player looks at within reach: the nearest of the first block and the first entity on the view ray. */
    private HitResult pick() {
        HitResult block = this.player.pick(this.player.blockInteractionRange(), 1.0F, false);
        double reach = this.player.entityInteractionRange();
        Vec3 eye = this.player.getEyePosition();
        Vec3 to = eye.add(this.player.getViewVector(1.0F).scale(reach));
        double blockDistance = block.getType() == HitResult.Type.MISS ? reach * reach : eye.distanceToSqr(block.getLocation());
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(this.player, eye, to,
                this.player.getBoundingBox().expandTowards(to.subtract(eye)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable(), blockDistance);
        return entity != null ? entity : block;
    }

    /**
     * The inventory key opens the inventory; the use and attack keys: a click or a held use key acts on what the player
     * looks at, letting go ends a use, and a held attack key goes on attacking.
     */
    private void handleKeybinds() {
        while (this.options.keyInventory.consumeClick()) this.gui.setScreen(new InventoryScreen(this.player));
        // Only the inventory, use and attack keys are read here; Minecraft also handles hotbar
        // slots, dropping, chat, swapping hands and camera perspective.
        boolean attacked = false;
        if (this.player.isUsingItem()) {
            if (!this.options.keyUse.isDown()) this.gameMode.releaseUsingItem(this.player);
            while (this.options.keyAttack.consumeClick()) {
            }
            while (this.options.keyUse.consumeClick()) {
            }
        } else {
            while (this.options.keyAttack.consumeClick()) attacked |= startAttack();
            while (this.options.keyUse.consumeClick()) startUseItem();
        }
        if (this.options.keyUse.isDown() && this.rightClickDelay == 0 && !this.player.isUsingItem()) startUseItem();
        continueAttack(this.gui.screen() == null && !attacked && this.options.keyAttack.isDown());
    }

    private boolean startAttack() {
        // Block hits start no digging and the result is always false here; Minecraft also starts
        // destroying a looked-at block and skips the attack during its miss cooldown.
        if (this.hitResult instanceof EntityHitResult hit) this.gameMode.attack(this.player, hit.getEntity());
        this.player.swing(InteractionHand.MAIN_HAND);
        this.connection.send(new ServerboundSwingPacket(InteractionHand.MAIN_HAND));
        return false;
    }

    /**
     * The attack key held on a block: the arm keeps swinging at it (the client digs nothing itself: the block breaks
     * on the server's side, as {@code !break} does).
     */
    private void continueAttack(boolean down) {
        if (down && !this.player.isUsingItem() && this.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK && !this.level.getBlockState(hit.getBlockPos()).isAir()) {
            // Only the swing is sent; Minecraft's continueAttack also advances the block's
            // breaking through the game mode and shows cracking particles.
            this.player.swing(InteractionHand.MAIN_HAND);
            this.connection.send(new ServerboundSwingPacket(InteractionHand.MAIN_HAND));
        }
    }

    /**
     * Each hand in turn: the entity or block looked at, then the item itself, until one acts; none while the hands
     * are busy.
     */
    private void startUseItem() {
        // Set even while a block is being destroyed; Minecraft skips the whole use, delay
        // included, while the game mode is destroying.
        this.rightClickDelay = 4;
        if (this.player.isHandsBusy()) return;
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = InteractionResult.PASS;
            if (this.hitResult instanceof EntityHitResult hit) {
                result = this.gameMode.interact(this.player, hit.getEntity(), hit, hand);
            } else if (this.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                result = this.gameMode.useItemOn(this.player, hand, hit);
            }
            // A consuming result swings no arm here; Minecraft swings the hand when the result
            // asks for it.
            if (result.consumesAction() || result instanceof InteractionResult.Fail) return;
            if (!this.player.getItemInHand(hand).isEmpty() && this.gameMode.useItem(this.player, hand).consumesAction()) return;
        }
    }

    /** Escape in play: the game menu opens (or, with pauseOnly, the bare pause screen). */
    public void pauseGame(boolean pauseOnly) {
        if (this.gui.screen() == null && this.level != null) {
            // Minecraft also pauses sounds and, unless the world is singleplayer and not opened to
            // LAN, always opens the full menu whatever pauseOnly says.
            this.gui.setScreen(new net.minecraft.client.gui.screens.PauseScreen(!pauseOnly));
        }
    }

    public void stop() {
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean isPaused() {
        return this.pause;
    }

    public boolean hasShiftDown() {
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(this.window, SDLScancode.SDL_SCANCODE_LSHIFT)
                || com.mojang.blaze3d.platform.InputConstants.isKeyDown(this.window, SDLScancode.SDL_SCANCODE_RSHIFT);
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Reloads the client's resources: the selected resource packs over the game's and the mods'. */
    public CompletableFuture<Void> reloadResourcePacks() {
        return this.resourceManager.createReload(this.resourcePackRepository.getSelectedPacks());
    }

    public @Nullable Entity getCameraEntity() {
        return this.cameraEntity;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public @Nullable ClientPacketListener getConnection() {
        return this.connection;
    }

    public Window getWindow() {
        return this.window;
    }

    public DeltaTracker getDeltaTracker() {
        return this.deltaTracker;
    }

    public long getFrameTimeNs() {
        return this.frameTimeNs;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public MusicManager getMusicManager() {
        return this.musicManager;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public AtlasManager getAtlasManager() {
        return this.atlasManager;
    }

    public ModelManager getModelManager() {
        return this.modelManager;
    }

    public BlockColors getBlockColors() {
        return this.blockColors;
    }

    public ItemModelResolver getItemModelResolver() {
        return this.itemModelResolver;
    }

    /** What copies the level into each frame's render state. */
    public LevelExtractor levelExtractor() {
        return this.levelExtractor;
    }

    public EntityModelSet getEntityModels() {
        return this.entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return this.blockEntityRenderDispatcher;
    }

    public PlayerSkinRenderCache playerSkinRenderCache() {
        return this.playerSkinRenderCache;
    }

    public GameNarrator getNarrator() {
        return this.narrator;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return this.resourcePackRepository;
    }
}
