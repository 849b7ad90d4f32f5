/*
 * Reports this client's active compat integrations to the server. init hooks GeckoLib when it is
 * loaded and adds a listener that resends the report on the client thread, but only once
 * onHandshake has set handshakeDone; onLogout clears the flag. sendReport needs a live connection
 * and sends at most 32 entries of at most 96 characters, together with the dynamic-lights flag.
 */
package com.milelor.fwip.client.compat;

import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.compat.geckolib.GeckoBones;
import com.milelor.fwip.network.payload.ClientCompatPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.FwipPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class FwipCompatClient {

    private FwipCompatClient() {}

    /** Initialises GeckoLib support when loaded and resends the report whenever active
     * integrations change after the handshake. */
    public static void init() {
        if (FwipPlatform.INSTANCE.isModLoaded("geckolib")) {
            FwipCompat.guarded("geckolib", GeckoBones::init);
        }
        FwipCompat.onActivationChanged(() -> {
            if (handshakeDone) Minecraft.getInstance().execute(FwipCompatClient::sendReport);
        });
    }

    public static void onHandshake() {
        handshakeDone = true;
        sendReport();
    }

    public static void onLogout() {
        handshakeDone = false;
    }

    /**
     * Set by onHandshake and cleared by onLogout; the activation listener reads it before
     * resending.
     */
    private static boolean handshakeDone;

    static void sendReport() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) return;
        List<String> active = new ArrayList<>();
        for (Map.Entry<String, String> e : FwipCompat.activeIntegrations()) {
            if (active.size() >= 32) break;
            String s = e.getKey() + " (" + e.getValue() + ")";
            // Example: a 100-character "key (value)" string is cut to its first 96 characters.
            active.add(s.length() > 96 ? s.substring(0, 96) : s);
        }
        FwipNetwork.INSTANCE.sendToServer(
                new ClientCompatPayload(FwipCompat.isDynamicLightsPresent(), active));
    }
}
