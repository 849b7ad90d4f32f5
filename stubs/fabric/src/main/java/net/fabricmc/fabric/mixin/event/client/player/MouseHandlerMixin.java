// Stand-in for Fabric API's patch of Minecraft's MouseHandler: only what this mod calls.
package net.fabricmc.fabric.mixin.event.client.player;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import net.fabricmc.fabric.api.event.client.player.ClientHotbarScrollEvents;
import net.minecraft.client.MouseHandler;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Asks {@link ClientHotbarScrollEvents#ALLOW} before the wheel moves the hotbar selection; a refusal keeps it. */
@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {
    @WrapOperation(method = "onScroll", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;setSelectedSlot(I)V"))
    private void fabric$allowHotbarScroll(Inventory inventory, int slot, Operation<Void> original, long window,
            double xoffset, double yoffset) {
        if (ClientHotbarScrollEvents.ALLOW.invoker().allowScroll(inventory, inventory.getSelectedSlot(), slot, xoffset,
                yoffset)) {
            original.call(inventory, slot);
        }
    }
}
