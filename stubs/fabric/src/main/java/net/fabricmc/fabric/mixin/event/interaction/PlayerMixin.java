// Stand-in for Fabric API's patch of Minecraft's Player: only what this mod calls.
package net.fabricmc.fabric.mixin.event.interaction;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fires {@link UseEntityCallback} as a player right-clicks an entity (at {@code location}, relative to it); a result
 * other than PASS is the interaction's result.
 */
@Mixin(Player.class)
abstract class PlayerMixin {
    @Inject(method = "interactOn", at = @At("HEAD"), cancellable = true)
    private void fabric$useEntity(Entity entity, InteractionHand hand, Vec3 location,
            CallbackInfoReturnable<InteractionResult> cir) {
        Player self = (Player) (Object) this;
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(self, self.level(), hand, entity,
                new EntityHitResult(entity, location.add(entity.position())));
        if (result != InteractionResult.PASS) {
            cir.setReturnValue(result);
        }
    }
}
