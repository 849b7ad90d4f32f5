/*
 * Registers two key mappings and an end-of-tick listener that turns their input into server
 * payloads. The next-dart key sends a direction per click. The pull key reports only press and
 * release changes, and counts how many ticks it has been held for pullTicks.
 */
package com.milelor.fwip.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.network.payload.SelectDartPayload;
import com.milelor.fwip.network.payload.SelfPullPayload;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class FwipKeys {
    private FwipKeys() {}

    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(Fwip.id("main"));

    /** Selects the next dart (previous while sneaking) when holding a blowgun. */
    public static final KeyMapping NEXT_DART = new KeyMapping("key.fwip.next_dart", InputConstants.Type.KEYBOARD, 5, CATEGORY);
    /** Manual self-pull; hold state changes are sent to the server. */
    public static final KeyMapping PULL_DART = new KeyMapping("key.fwip.pull_dart", InputConstants.Type.KEYBOARD, 13, CATEGORY);

    private static boolean pullHeld;
    private static int pullTicks;

    static void init() {
        FwipClientHooks.INSTANCE.registerKeyMapping(NEXT_DART);
        FwipClientHooks.INSTANCE.registerKeyMapping(PULL_DART);
        FwipClient.onClientTick(FwipKeys::tick);
    }

    private static void tick(Minecraft mc) {
        if (mc.player == null) return;

        // Drains every queued click, so clicks made while no blowgun is held are dropped rather
        // than kept; each remaining click sends -1 when sneaking, otherwise 1.
        while (NEXT_DART.consumeClick()) {
            if (mc.player.getMainHandItem().getItem() instanceof BlowgunItem
                    || mc.player.getOffhandItem().getItem() instanceof BlowgunItem) {
                FwipNetwork.INSTANCE.sendToServer(new SelectDartPayload(mc.player.isShiftKeyDown() ? -1 : 1));
            }
        }

        // An open screen counts as released, so opening one mid-hold sends a release payload.
        boolean down = PULL_DART.isDown() && mc.gui.screen() == null;
        // Payloads go out only when the state changes, not every tick the key stays down.
        if (down != pullHeld) {
            pullHeld = down;
            pullTicks = 0;
            FwipNetwork.INSTANCE.sendToServer(new SelfPullPayload(down));
        }
        // The change tick counts too: a hold lasting three ticks reads 1, 2, 3, and a release sets
        // the count to 0 without incrementing.
        if (pullHeld) pullTicks++;
    }

    /**
     * Reports 0 whenever the key is not held.
     */
    public static int pullTicks() { return pullHeld ? pullTicks : 0; }
}
