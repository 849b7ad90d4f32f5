package com.milelor.fwip.portal.ip.teleportation;

/**
 * The client side of moving through portals. Plain: the client does not move the player through portals itself
 * (the server does, see {@link ServerTeleportationManager}), so no crossing ever opens the grace window after a
 * same-dimension crossing; the window's end tick is the state the render hooks read.
 */
public final class ClientTeleportationManager {
    private ClientTeleportationManager() {
    }

    /** Client game time until which a same-dimension crossing's grace lasts; -1 for none. */
    public static long sameDimCrossingGraceUntil = -1;

    public static boolean isInSameDimCrossingGrace() {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        return level != null && level.getGameTime() <= sameDimCrossingGraceUntil;
    }
}
