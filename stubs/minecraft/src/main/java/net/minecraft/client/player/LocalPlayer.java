// Stand-in for Minecraft's LocalPlayer: only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.InteractionHand;

/** The player at this client: its input and its connection. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    private boolean handsBusy;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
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
