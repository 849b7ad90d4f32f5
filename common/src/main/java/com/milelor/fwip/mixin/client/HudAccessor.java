/*
 * Reads the Hud's current overlay message and reads or writes its overlay display timer.
 */
package com.milelor.fwip.mixin.client;

import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Hud.class)
public interface HudAccessor {

    @Accessor("overlayMessageString")
    @Nullable Component fwip$overlayMessage();

    @Accessor("overlayMessageTime")
    int fwip$overlayTime();

    /**
     * Targets the same overlayMessageTime field as the getter, so the timer can be shortened or
     * extended.
     */
    @Accessor("overlayMessageTime")
    void fwip$setOverlayTime(int ticks);
}
