// Stand-in for Minecraft's LocalPlayer: only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The player at this client: its input and its connection; the client moves it and tells the server where it is. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new KeyboardInput(Minecraft.getInstance().options);
    /** What the server was last told: the keys held, where the player was and how it faced. */
    private Input lastSentInput = Input.EMPTY;
    private ServerboundMovePlayerPacket lastSent;
    private boolean handsBusy;
    /** The operator level the server gave this player (an entity event on it), 0 until told. */
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    @Override
    public PermissionSet permissions() {
        return LevelBasedPermissionSet.forLevel(this.permissionLevel);
    }

    /** Events 24 to 28 tell the player its operator level (0 to 4). */
    @Override
    public void handleEntityEvent(byte id) {
        if (id >= 24 && id <= 28) {
            this.permissionLevel = id - 24;
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** Closing the menu's screen closes the menu: the server is told, and the client lets go of its copy. */
    @Override
    public void closeContainer() {
        this.connection.send(new ServerboundContainerClosePacket(this.containerMenu.containerId));
        this.clientSideCloseContainer();
    }

    /** The client's copy of the menu goes, and the screen with it. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().gui.setScreen(null);
    }

    /** A message over the hotbar, shown on this client's HUD. */
    @Override
    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(message, false);
    }

    /** The server is told when the player starts or stops flying. */
    @Override
    public void onUpdateAbilities() {
        this.connection.send(new ServerboundPlayerAbilitiesPacket(this.getAbilities()));
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** After its tick the server is told the keys held and where the player went, when they changed. */
    @Override
    public void tick() {
        super.tick();
        if (!this.input.keyPresses.equals(this.lastSentInput)) {
            this.lastSentInput = this.input.keyPresses;
            this.connection.send(new ServerboundPlayerInputPacket(this.lastSentInput));
        }
        ServerboundMovePlayerPacket now = new ServerboundMovePlayerPacket(this.getX(), this.getY(), this.getZ(),
                this.getYRot(), this.getXRot(), this.onGround());
        if (!now.equals(this.lastSent)) {
            this.lastSent = now;
            this.connection.send(now);
        }
    }

    /**
     * The input (the keys, or whatever the mod put in its place) is read, its move vector, jump and sprint become
     * motion, and the player travels: walking, falling, or flying when its abilities say so; not before the chunk
     * it stands in has come.
     */
    @Override
    public void aiStep() {
        this.input.tick();
        Input keys = this.input.keyPresses;
        Vec2 move = this.input.getMoveVector();
        this.setShiftKeyDown(keys.shift());
        float scale = this.isShiftKeyDown() ? 0.3F : 1.0F;
        this.xxa = move.x * scale;
        this.zza = move.y * scale;
        this.setSprinting(keys.sprint() && move.y > 0.0F && !this.isShiftKeyDown());
        this.setJumping(keys.jump());
        if (this.getAbilities().flying) {
            int climb = (keys.jump() ? 1 : 0) - (keys.shift() ? 1 : 0);
            this.setDeltaMovement(this.getDeltaMovement().add(0.0, climb * 0.15, 0.0));
        }
        this.setSpeed((float) this.getAttributeValue(Attributes.MOVEMENT_SPEED) * (this.isSprinting() ? 1.3F : 1.0F));
        if (this.clientLevel.getChunkSource().isLit(this.chunkPosition().x(), this.chunkPosition().z())) {
            super.aiStep();
        }
    }

    public boolean isHandsBusy() {
        return this.handsBusy;
    }

    /** Lets go of an item being used with the given hand, as when the use key is released. */
    public void itemUsed(InteractionHand hand) {
        if (this.isUsingItem() && this.getUsedItemHand() == hand) {
            this.releaseUsingItem();
        }
    }

    /** Nudges the player out of a block it is stuck in. */
    protected void moveTowardsClosestSpace(double x, double z) {
    }
}
