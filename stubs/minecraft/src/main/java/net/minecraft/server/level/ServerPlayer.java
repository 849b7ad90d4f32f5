// Stand-in for Minecraft's ServerPlayer: only what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    /** Every message this player was sent (system, chat, overlay), in order, for a launcher to print. */
    public final List<Component> receivedMessages = new ArrayList<>();
    private ClientInformation clientInformation;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private Input lastClientInput = Input.EMPTY;
    private boolean disconnected;
    private boolean changingDimension;
    private int impulseGraceTime;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.clientInformation = info;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void updateOptions(ClientInformation info) {
        this.clientInformation = info;
        setMainArm(info.mainHand());
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public int requestedViewDistance() {
        return clientInformation.viewDistance();
    }

    public net.minecraft.server.players.NameAndId nameAndId() {
        return new net.minecraft.server.players.NameAndId(getGameProfile());
    }

    /** Operator rights as the server's op list gives this profile. */
    @Override
    public net.minecraft.server.permissions.PermissionSet permissions() {
        return server.getProfilePermissions(nameAndId());
    }

    /** The client is told the player's abilities when they change. */
    @Override
    public void onUpdateAbilities() {
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket(getAbilities()));
        }
    }

    /** Switches the game mode (with the abilities it brings) and tells the client of both; false when already in it. */
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) {
            return false;
        }
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(
                    net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE, mode.ordinal()));
        }
        onUpdateAbilities();
        if (mode == GameType.SPECTATOR) {
            stopRiding();
        }
        return true;
    }

    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        receivedMessages.add(message);
    }

    /** The player's client is told of its effects as they begin, change and end. */
    @Override
    protected void onEffectAdded(net.minecraft.world.effect.MobEffectInstance instance, Entity source) {
        super.onEffectAdded(instance, source);
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(),
                    instance));
        }
    }

    @Override
    protected void onEffectUpdated(net.minecraft.world.effect.MobEffectInstance instance, boolean reapply,
            Entity source) {
        super.onEffectUpdated(instance, reapply, source);
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(),
                    instance));
        }
    }

    @Override
    protected void onEffectsRemoved(java.util.Collection<net.minecraft.world.effect.MobEffectInstance> removed) {
        super.onEffectsRemoved(removed);
        if (connection == null) return;
        for (net.minecraft.world.effect.MobEffectInstance instance : removed) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket(getId(),
                    instance.getEffect()));
        }
    }

    /** Shown over the hotbar: the console prints it, and the player's client is sent it. */
    @Override
    public void sendOverlayMessage(Component message) {
        receivedMessages.add(message);
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket(message));
        }
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();

    public net.minecraft.stats.ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {
        stats.increment(stat, amount);
    }

    /** Builds the provider's menu with the next container id and makes it the open one. */
    private net.minecraft.server.PlayerAdvancements advancements;
    private final net.minecraft.stats.ServerRecipeBook recipeBook = new net.minecraft.stats.ServerRecipeBook();

    /** The player's advancement progress, as the player list keeps it (made on first use). */
    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        if (advancements == null) advancements = server.getPlayerList().getPlayerAdvancements(this);
        return advancements;
    }

    public net.minecraft.stats.ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public ChunkTrackingView getChunkTrackingView() {
        return new ChunkTrackingView.Positioned(chunkPosition(), requestedViewDistance());
    }

    public void giveExperiencePoints(int amount) {
        totalExperience = Math.max(0, totalExperience + amount);
    }

    private net.minecraft.world.phys.Vec3 knownMovement = net.minecraft.world.phys.Vec3.ZERO;
    private boolean ignoreFallDamageFromCurrentImpulse;
    private net.minecraft.world.phys.Vec3 currentImpulseImpactPos;

    @Override
    public net.minecraft.world.phys.Vec3 getKnownMovement() {
        return knownMovement;
    }

    public void setKnownMovement(net.minecraft.world.phys.Vec3 movement) {
        this.knownMovement = movement;
    }

    public void setIgnoreFallDamageFromCurrentImpulse(boolean ignore, net.minecraft.world.phys.Vec3 impactPos) {
        this.ignoreFallDamageFromCurrentImpulse = ignore;
        this.currentImpulseImpactPos = impactPos;
    }

    /** Within the build limits and, for adventure mode, only what the item may be used on; here: may build at all. */
    /** Within the level's height: anywhere with build rights, else (adventure) only against a block the stack may be placed on. */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.item.ItemStack stack) {
        if (pos.getY() < level().getMinY() || pos.getY() > level().getMaxY()) {
            return false;
        }
        if (mayBuild()) {
            return true;
        }
        net.minecraft.world.item.AdventureModePredicate canPlaceOn = stack.get(net.minecraft.core.component.DataComponents.CAN_PLACE_ON);
        return canPlaceOn != null && canPlaceOn.test(level().getBlockState(pos.relative(face.getOpposite())));
    }

    public void applyPostImpulseGraceTime(int ticks) {
        impulseGraceTime = Math.max(impulseGraceTime, ticks);
    }

    public boolean isIgnoringFallDamageFromCurrentImpulse() {
        return impulseGraceTime > 0 || ignoreFallDamageFromCurrentImpulse;
    }

    public boolean isChangingDimension() {
        return changingDimension;
    }

    public boolean hasChangedDimension() {
        boolean was = changingDimension;
        changingDimension = false;
        return was;
    }

    /**
     * Into another level the player itself moves: out of the old level, into the new one. Its client is told first (a
     * respawn into that level), then sent where the player now is, its operator
     * level, its abilities, its effects, its whole inventory and its health again, for the client's new player.
     */
    @Override
    public ServerPlayer teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        ServerLevel to = transition.newLevel();
        ServerLevel from = level();
        if (to == from) {
            return (ServerPlayer) super.teleport(transition);
        }
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(to.dimension(),
                    to.dimensionType()));
            server.getPlayerList().sendPlayerPermissionLevel(this);
            onUpdateAbilities();
            for (net.minecraft.world.effect.MobEffectInstance effect : getActiveEffects()) {
                connection.send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(), effect));
            }
            java.util.Arrays.fill(sentSlots, null);
            sentSelected = -1;
            sentHealth = -1.0F;
        }
        stopRiding();
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setLevel(to);
        changingDimension = true;
        teleportInLevel(new net.minecraft.world.level.portal.TeleportTransition(to, transition.position(), transition.deltaMovement(),
            transition.yRot(), transition.xRot(), transition.missingRespawnBlock(), transition.asPassenger(), transition.relatives(),
            entity -> {
            }), false);
        // Where the player now is comes right after the respawn, before the client's new player moves.
        if (connection != null) {
            connection.send(net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket.of(this));
        }
        to.addDuringTeleport(this);
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    /** The player's data, with the level they are in (read back when they join: see PlayerList). */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("Dimension", net.minecraft.world.level.Level.RESOURCE_KEY_CODEC, level().dimension());
    }

    /** Where the player respawns: the overworld's shared spawn point. */
    public net.minecraft.world.level.portal.TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory,
            net.minecraft.world.level.portal.TeleportTransition.PostTeleportTransition post) {
        ServerLevel overworld = server.overworld();
        net.minecraft.core.BlockPos spawn = overworld.getSharedSpawnPos();
        return new net.minecraft.world.level.portal.TeleportTransition(overworld, net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn),
            net.minecraft.world.phys.Vec3.ZERO, overworld.getSharedSpawnAngle(), 0.0F, post);
    }

    /** The client moved the player by this much: a fall ends where it lands, as the server's own moves do. */
    public void doCheckFallDamage(double y, boolean onGround) {
        net.minecraft.core.BlockPos below = getOnPos();
        checkFallDamage(y, onGround, level().getBlockState(below), below);
    }

    /** The player's own tick (moving, effects, using items), which its connection runs: a player whose connection nothing ticks stands still. */
    public void doTick() {
        if (impulseGraceTime > 0) {
            impulseGraceTime--;
        }
        super.tick();
    }

    /** The level's tick of a player: a menu it may no longer use (too far, its item gone) closes; the client hears what changed (its inventory, its health). */
    @Override
    public void tick() {
        if (damageCooldownTime > 0) {
            damageCooldownTime--;
        }
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        sendInventoryChanges();
        if (connection != null && getHealth() != sentHealth) {
            sentHealth = getHealth();
            connection.send(new net.minecraft.network.protocol.game.ClientboundSetHealthPacket(sentHealth));
        }
    }

    @Override
    protected net.minecraft.world.item.ItemCooldowns createItemCooldowns() {
        return new net.minecraft.world.item.ServerItemCooldowns(this);
    }

    private final net.minecraft.world.item.ItemStack[] sentSlots = new net.minecraft.world.item.ItemStack[41];
    private int sentSelected = -1;
    private float sentHealth = -1.0F;

    /** The inventory's slots that changed, and the selected one, are sent to the client, as the menu's synchronizer does. */
    private void sendInventoryChanges() {
        if (connection == null) {
            return;
        }
        net.minecraft.world.entity.player.Inventory inventory = getInventory();
        for (int i = 0; i < sentSlots.length; i++) {
            net.minecraft.world.item.ItemStack now = inventory.getItem(i);
            if (sentSlots[i] == null || !net.minecraft.world.item.ItemStack.matches(sentSlots[i], now)) {
                sentSlots[i] = now.copy();
                connection.send(new net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket(i, now.copy()));
            }
        }
        if (inventory.getSelectedSlot() != sentSelected) {
            sentSelected = inventory.getSelectedSlot();
            connection.send(new net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket(sentSelected));
        }
    }

    private Component menuTitle;

    /** The open menu closes first (a client shows one screen); the new one's title is what its screen shows. */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) {
            menuTitle = provider.getDisplayName();
            if (connection != null) {
                connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(id.getAsInt(),
                        containerMenu.getType(), menuTitle));
            }
        }
        return id;
    }

    /** The title of the open menu's screen, as the open-screen packet carries it; null with none open. */
    public Component menuTitle() {
        return containerMenu == inventoryMenu ? null : menuTitle;
    }

    /** The menu hears that it closes (it hands back what it held), then the player's own inventory is open. */
    @Override
    public void closeContainer() {
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundContainerClosePacket(
                    containerMenu.containerId));
        }
        doCloseContainer();
    }

    /** Closes the menu without telling the client (the client closed it). */
    public void doCloseContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    /** Where the feedback of the player's commands goes: to them (success while the rule says so). */
    private final net.minecraft.commands.CommandSource commandSource = new net.minecraft.commands.CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
            ServerPlayer.this.sendSystemMessage(message);
        }

        @Override
        public boolean acceptsSuccess() {
            return level().getGameRules().get(net.minecraft.world.level.gamerules.GameRules.SEND_COMMAND_FEEDBACK);
        }

        @Override
        public boolean acceptsFailure() {
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            return true;
        }
    };

    public net.minecraft.commands.CommandSource commandSource() {
        return commandSource;
    }

    /** The player as the source of the commands they send: their feedback comes back to them. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(commandSource, position(),
                new net.minecraft.world.phys.Vec2(getXRot(), getYRot()), level(), permissions(), getDisplayName(),
                server).withEntity(this);
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        return !isSpectator() || player.isSpectator();
    }

}
