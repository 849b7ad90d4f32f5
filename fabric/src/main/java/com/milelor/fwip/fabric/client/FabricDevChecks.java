package com.milelor.fwip.fabric.client;

import com.milelor.fwip.Fwip;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * {@code -Dfwip.auditMixins=true} mixin safety audit for Fabric. On first reaching the title screen
 * this runs a single {@code MixinEnvironment.audit()} round, which force-loads every remaining
 * unloaded mixin target.
 */
public final class FabricDevChecks {
    /**
     * AFTER_INIT fires on every screen init, including each return to the title screen; this flag
     * limits the audit to one run.
     */
    private static boolean audited;

    private FabricDevChecks() {}

    public static void register() {
        // Read once at registration; without the property no listener is registered at all.
        if (!Boolean.getBoolean("fwip.auditMixins")) {
            return;
        }
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (audited || !(screen instanceof TitleScreen)) {
                return;
            }
            audited = true;
            Fwip.LOGGER.info("[fwip mixin audit] title screen reached; force-loading every remaining mixin target");
            MixinEnvironment.getCurrentEnvironment().audit();
            Fwip.LOGGER.info("[fwip mixin audit] complete: every mixin target loaded and transformed without error");
        });
    }
}
