// Stand-in for Minecraft's LocalPlayer: only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;

/** The player at this client: its input and its connection. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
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

    /**
     * The console moves the player on the server (its commands and actions): the client's copy, ticked for its item
     * use and timers, takes no steps, and no fall, of its own.
     */
    @Override
    public void aiStep() {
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
