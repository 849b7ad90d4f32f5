package com.milelor.fwip.mixin.absurd.items.client;

import com.milelor.fwip.client.absurd.items.CritterHopClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Paints the pocket critters' hops and eats into a container screen, over its slots. */
@Mixin(AbstractContainerScreen.class)
abstract class CritterHopScreenMixin {
    @Shadow @Final protected AbstractContainerMenu menu;

    /** Right after the slots, while the pose still stands where they were drawn. */
    @Inject(method = "extractRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;extractSlots(Lnet/minecraft/client/gui/GuiGraphicsExtractor;II)V",
            shift = At.Shift.AFTER), require = 1)
    private void fwip$critterHops(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
            CallbackInfo callback) {
        CritterHopClient.drawScreen(graphics, this.menu.slots);
    }
}
