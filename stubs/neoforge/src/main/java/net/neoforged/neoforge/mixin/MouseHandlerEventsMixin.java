// Stand-in for NeoForge's patch of Minecraft's MouseHandler: the wheel in play.
package net.neoforged.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import net.minecraft.client.MouseHandler;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Posts InputEvent.MouseScrollingEvent before the wheel moves the hotbar selection; cancelling keeps it. */
@Mixin(MouseHandler.class)
abstract class MouseHandlerEventsMixin {
    @WrapOperation(method = "onScroll", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;setSelectedSlot(I)V"))
    private void neoforge$mouseScrolling(Inventory inventory, int slot, Operation<Void> original, long window,
            double xoffset, double yoffset) {
        if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xoffset, yoffset)).isCanceled()) {
            original.call(inventory, slot);
        }
    }
}
