// Stand-in for NeoForge's patch of Minecraft's Shulker: the teleports it makes by itself.
package net.neoforged.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.monster.Shulker;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Posts EntityTeleportEvent.EnderEntity for each spot a shulker would teleport to; a spot the listeners refuse
 * (cancel) counts as one without a surface to attach to.
 */
@Mixin(Shulker.class)
abstract class ShulkerEventsMixin {
    @WrapOperation(method = "teleportSomewhere", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/monster/Shulker;findAttachableSurface(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Direction;"))
    private Direction neoforge$teleport(Shulker self, BlockPos to, Operation<Direction> find) {
        Direction face = find.call(self, to);
        if (face != null && NeoForge.EVENT_BUS.post(new EntityTeleportEvent.EnderEntity(self,
                to.getX() + 0.5, to.getY(), to.getZ() + 0.5)).isCanceled()) {
            return null;
        }
        return face;
    }
}
