// Stand-in for Curios' slots in the inventory menu: a server player's inventory menu gets its curio slots.
package top.theillusivec4.curios.mixin;

import top.theillusivec4.curios.common.CurioSlots;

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

/**
 * Appends CurioSlots.give's slots to each server player's new inventory menu; a menu whose owner
 * is not a server player gets none.
 */
@Mixin(InventoryMenu.class)
abstract class InventoryMenuMixin extends AbstractContainerMenu {
    private InventoryMenuMixin() {
        super(null, 0);
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void curios$addSlots(Inventory inventory, boolean active, Player owner, CallbackInfo ci) {
        if (owner instanceof ServerPlayer player) {
            for (Slot slot : CurioSlots.give(player)) addSlot(slot);
        }
    }
}
