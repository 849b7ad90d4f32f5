// Stand-in for Trinkets' inventory menu mixin: a server player's inventory menu gets its trinket slots.
package eu.pb4.trinkets.mixin;

import eu.pb4.trinkets.impl.TrinketSlots;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryMenu.class)
abstract class InventoryMenuMixin extends AbstractContainerMenu {
    private InventoryMenuMixin() {
        super(null, 0);
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void trinkets$addSlots(Inventory inventory, boolean active, Player owner, CallbackInfo ci) {
        if (owner instanceof ServerPlayer player) {
            for (Slot slot : TrinketSlots.give(player)) addSlot(slot);
        }
    }
}
