package com.milelor.fwip.portal.misc;

import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.portal.ip.portal.Portal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The portal engine's own messages: the portal state sync, sent through {@link ImplRemoteProcedureCall} when a
 * player starts tracking a portal and whenever the portal is reloaded.
 */
public final class MiscNetworking {
    static final String PORTAL_SYNC = "portal_sync";
    private static boolean initDone;
    private static boolean clientDone;

    private MiscNetworking() {
    }

    /** Sends a portal's state to each player that starts tracking it. Runs once. */
    public static void init() {
        if (initDone) return;
        initDone = true;
        FwipServerHooks.onStartTracking((target, player) -> {
            if (target instanceof Portal portal) sendPortalSync(portal, player);
        });
    }

    /** Applies received portal states to the client's portal entities. Runs once. */
    public static void initClient() {
        if (clientDone) return;
        clientDone = true;
        ImplRemoteProcedureCall.registerClientMethod(PORTAL_SYNC, ClientSide::applyPortalSync);
    }

    /** Client-only code, in its own class so a dedicated server never loads it. */
    private static final class ClientSide {
        static void applyPortalSync(CompoundTag tag) {
            Minecraft.getInstance().execute(() -> {
                ClientLevel level = Minecraft.getInstance().level;
                if (level == null) return;
                Entity e = level.getEntity(tag.getIntOr("id", -1));
                if (e instanceof Portal portal) portal.acceptDataSync(tag.getCompoundOrEmpty("data"));
            });
        }
    }

    /** Sends one portal's whole state to one player. */
    public static void sendPortalSync(Portal portal, ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", portal.getId());
        tag.put("data", portal.writeDataSync());
        ImplRemoteProcedureCall.sendToPlayer(player, PORTAL_SYNC, tag);
    }
}
