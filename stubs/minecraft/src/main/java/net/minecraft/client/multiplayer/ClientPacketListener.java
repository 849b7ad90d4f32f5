// Stand-in for Minecraft's ClientPacketListener: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jspecify.annotations.Nullable;

/** The client's end of the play connection: the player list, the levels and the registries. */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Connection connection;
    private final RegistryAccess registryAccess;
    private final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();
    private Set<ResourceKey<Level>> levels = new HashSet<>();
    private @Nullable ClientLevel level;
    private final SessionSearchTrees searchTrees = new SessionSearchTrees();
    private final List<String> sentCommands = new ArrayList<>();
    private FeatureFlagSet enabledFeatures = FeatureFlagSet.of();

    public ClientPacketListener(Connection connection, RegistryAccess registryAccess) {
        this.connection = connection;
        this.registryAccess = registryAccess;
    }

    public void send(Packet<?> packet) {
        this.connection.send(packet);
    }

    /** Sends a command line (without the slash) to the server; kept in the list of sent commands. */
    public void sendCommand(String command) {
        // Each command is also recorded in sentCommands, a list this stub keeps and Minecraft's
        // listener does not.
        this.sentCommands.add(command);
        this.send(new ServerboundChatCommandPacket(command));
    }

    public List<String> sentCommands() {
        return this.sentCommands;
    }

    public SessionSearchTrees searchTrees() {
        return this.searchTrees;
    }

    public FeatureFlagSet enabledFeatures() {
        return this.enabledFeatures;
    }

    public void setEnabledFeatures(FeatureFlagSet features) {
        this.enabledFeatures = features;
    }

    public Connection getConnection() {
        return this.connection;
    }

    /** The level the login put the client in: the one the server's play packets change. */
    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
    }

    /** A play packet from the server: its entities (shown, moved, their synced values, forgotten), its time, its chunks. */
    @Override
    public void handlePacket(ClientGamePacket packet) {
        ClientLevel target = this.level;
        if (packet instanceof ClientboundBundlePacket bundle) {
            for (Packet<? super ClientGamePacketListener> sub : bundle.subPackets()) {
                if (sub instanceof ClientGamePacket game) handlePacket(game);
            }
        } else if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) {
            handleLevelChunkWithLight(chunk);
        } else if (packet instanceof ClientboundSetPlayerInventoryPacket slot) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) player.getInventory().setItem(slot.slot(), slot.contents());
        } else if (packet instanceof ClientboundSetHeldSlotPacket held) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) player.getInventory().setSelectedSlot(held.slot());
        } else if (packet instanceof ClientboundPlayerAbilitiesPacket abilities) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            // The packet's walking and flying speeds are ignored here, though Minecraft's listener
            // copies them into the abilities too.
            player.getAbilities().invulnerable = abilities.invulnerable();
            player.getAbilities().flying = abilities.isFlying();
            player.getAbilities().mayfly = abilities.canFly();
            player.getAbilities().instabuild = abilities.canInstabuild();
        } else if (packet instanceof ClientboundSetHealthPacket health) {
            LocalPlayer player = Minecraft.getInstance().player;
            // Only health is applied in this stub; Minecraft's listener also sets the food level
            // and saturation carried by this packet.
            if (player != null) player.setHealth(health.health());
        } else if (packet instanceof ClientboundGameEventPacket event) {
            // Of the game events only the game mode's change is taken; the rest (the arrow hit's sound) play nothing here.
            Minecraft minecraft = Minecraft.getInstance();
            if (event.event().equals(ClientboundGameEventPacket.CHANGE_GAME_MODE) && minecraft.gameMode != null) {
                minecraft.gameMode.setLocalMode(GameType.values()[(int) event.param()]);
            }
        } else if (packet instanceof ClientboundCooldownPacket cooldown) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            if (cooldown.duration() > 0) {
                player.getCooldowns().addCooldown(cooldown.cooldownGroup(), cooldown.duration());
            } else {
                player.getCooldowns().removeCooldown(cooldown.cooldownGroup());
            }
        } else if (target == null) {
            return;
        } else if (packet instanceof ClientboundBlockUpdatePacket update) {
            target.setServerVerifiedBlockState(update.pos(), update.blockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        } else if (packet instanceof ClientboundSetTimePacket time) {
            target.setGameTime(time.gameTime());
        } else if (packet instanceof ClientboundAddEntityPacket add) {
            // The packet's rotation and velocity are not applied to the new entity here, unlike
            // Minecraft, where the entity reads them from the packet.
            Entity entity = add.getType().create(target, EntitySpawnReason.LOAD);
            if (entity == null) return;
            entity.setId(add.getId());
            entity.setUUID(add.getUUID());
            entity.snapTo(add.getX(), add.getY(), add.getZ());
            target.addEntity(entity);
        } else if (packet instanceof ClientboundEntityPositionSyncPacket sync) {
            Entity entity = target.getEntity(sync.id());
            if (entity == null) return;
            // The entity jumps to the synced position at once, whereas Minecraft's listener
            // interpolates entities other than the local player toward it.
            entity.snapTo(sync.values().position(), sync.values().yRot(), sync.values().xRot());
            entity.setOnGround(sync.onGround());
        } else if (packet instanceof ClientboundSetEntityMotionPacket motion) {
            Entity entity = target.getEntity(motion.id());
            if (entity != null) entity.setDeltaMovement(motion.movement());
        } else if (packet instanceof ClientboundSetEntityDataPacket data) {
            Entity entity = target.getEntity(data.id());
            if (entity != null) entity.getEntityData().assignValues(data.packedItems());
        } else if (packet instanceof ClientboundUpdateAttributesPacket update) {
            if (!(target.getEntity(update.entityId()) instanceof LivingEntity living)) return;
            for (AttributeInstance value : update.values()) {
                AttributeInstance instance = living.getAttribute(value.getAttribute());
                if (instance != null) instance.replaceFrom(value);
            }
        } else if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            for (int id : remove.entityIds()) target.removeEntity(id, Entity.RemovalReason.DISCARDED);
        } else if (packet instanceof ClientboundBlockEntityDataPacket data) {
            BlockEntity blockEntity = target.getBlockEntity(data.pos());
            if (blockEntity != null && blockEntity.getType() == data.blockEntityType()) load(blockEntity, data.tag());
        }
    }

    /** What the server's block entity tells clients goes into the client's copy of it. */
    private void load(BlockEntity blockEntity, CompoundTag tag) {
        if (!tag.isEmpty()) {
            blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, this.registryAccess, tag));
        }
    }

    /**
     * The server moved the player to another level: the client's level becomes a new one of that dimension (whose
     * chunks and entities the server sends as on joining), with a new local player in it that keeps the old one's id,
     * synced values, attributes and rotation (the server sends where it now is, its inventory and effects); the
     * level-loading screen shows until the level is in around the player.
     */
    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer old = minecraft.player;
        if (old == null) return;
        // A new level is always built here, whereas Minecraft's listener keeps the current level
        // when the dimension is unchanged.
        ClientLevel level = new ClientLevel(packet.dimension(), packet.dimensionType(), this.registryAccess,
                new CardinalLighting());
        this.level = level;
        LocalPlayer player = new LocalPlayer(level, old.getGameProfile(), this);
        player.setId(old.getId());
        // The old player's synced values and attributes are always carried over here, whereas
        // Minecraft's listener keeps them only when the packet's keep flags ask for it.
        List<SynchedEntityData.DataValue<?>> values = old.getEntityData().getNonDefaultValues();
        if (values != null) player.getEntityData().assignValues(values);
        for (AttributeInstance value : old.getAttributes().getSyncableAttributes()) {
            AttributeInstance instance = player.getAttribute(value.getAttribute());
            if (instance != null) instance.replaceFrom(value);
        }
        player.setYRot(old.getYRot());
        player.setXRot(old.getXRot());
        level.addEntity(player);
        minecraft.setLevel(level, player, this, minecraft.gameMode, minecraft.getSingleplayerServer());
        this.startWaitingForNewLevel(player, level);
    }

    /** The level-loading screen, until the chunk the player is in has arrived with its light. */
    private void startWaitingForNewLevel(LocalPlayer player, ClientLevel level) {
        Minecraft.getInstance().gui.setScreen(new LevelLoadingScreen(() -> level.getChunkSource().isLit(
                player.chunkPosition().x(), player.chunkPosition().z())));
    }

    /** Custom payloads go to the loader's networking (the launcher's hooks), not to vanilla. */
    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
    }

    @Override
    public PacketFlow flow() {
        return PacketFlow.CLIENTBOUND;
    }

    @Override
    public boolean isAcceptingMessages() {
        return this.connection.isConnected();
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public @Nullable PlayerInfo getPlayerInfo(UUID id) {
        return this.playerInfoMap.get(id);
    }

    public void addPlayerInfo(UUID id, PlayerInfo info) {
        this.playerInfoMap.put(id, info);
    }

    /** The server opened a menu: the player's copy of it is made, and the screen registered for its type opens. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.menuType(), Minecraft.getInstance(), packet.containerId(), packet.title());
    }

    /** The server closed the player's menu: the client's copy goes, and with it the menu's screen. */
    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.player.containerMenu.containerId != packet.containerId()) return;
        minecraft.player.clientSideCloseContainer();
    }

    @Override
    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        Entity entity = this.level == null ? null : this.level.getEntity(packet.entityId());
        if (entity != null) entity.handleEntityEvent(packet.eventId());
    }

    @Override
    public void handleSetActionBarText(ClientboundSetActionBarTextPacket packet) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(packet.text(), false);
    }

    @Override
    public void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {
        Entity entity = this.level == null ? null : this.level.getEntity(packet.entityId());
        if (entity instanceof LivingEntity living) {
            living.removeEffectNoUpdate(packet.effect().getEffect());
            living.addEffect(packet.effect());
        }
    }

    @Override
    public void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet) {
        Entity entity = this.level == null ? null : this.level.getEntity(packet.entityId());
        if (entity instanceof LivingEntity living) living.removeEffect(packet.effect());
    }

    @Override
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        Entity vehicle = this.level == null ? null : this.level.getEntity(packet.vehicle());
        if (vehicle == null) return;
        for (Entity rider : vehicle.getPassengers()) {
            if (!packet.passengers().contains(rider.getId())) rider.stopRiding();
        }
        for (int id : packet.passengers()) {
            Entity rider = this.level.getEntity(id);
            if (rider != null) rider.startRiding(vehicle, true, false);
        }
    }

    /**
     * A chunk arrived with its light: the chunk is loaded at once with its blocks and its block entities' data, and its
     * light is applied when the level next runs its queued light updates.
     */
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        ClientLevel target = this.level;
        if (target == null) return;
        int chunkX = packet.getX();
        int chunkZ = packet.getZ();
        target.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
        target.replaceChunk(chunkX, chunkZ, packet.ground(), packet.blocks());
        packet.blockEntities().forEach((pos, tag) -> {
            BlockEntity blockEntity = target.getBlockEntity(pos);
            if (blockEntity != null) load(blockEntity, tag);
        });
        target.queueLightUpdate(() -> this.level.getChunkSource().onLightUpdate(chunkX, chunkZ));
    }
}
