// Stand-in for Forge's patch of Minecraft's Player: a right-click on an entity.
package net.minecraftforge.mixin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts PlayerInteractEvent.EntityInteractSpecific before the entity answers a right-click at a spot of it;
 * cancelling answers instead.
 */
@Mixin(Player.class)
abstract class PlayerEventsMixin {
    @Inject(method = "interactOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;interact(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/InteractionResult;"),
            cancellable = true)
    private void forge$entityInteract(Entity entity, InteractionHand hand, Vec3 location,
            CallbackInfoReturnable<InteractionResult> cir) {
        // The spot that was clicked (location) is not passed to the event, unlike Forge's
        // EntityInteractSpecific, which gives it through getLocalPos.
        PlayerInteractEvent.EntityInteractSpecific event = new PlayerInteractEvent.EntityInteractSpecific(
                (Player) (Object) this, hand, entity);
        if (PlayerInteractEvent.EntityInteractSpecific.BUS.post(event)) {
            cir.setReturnValue(event.getCancellationResult() != null ? event.getCancellationResult()
                    : InteractionResult.PASS);
        }
    }
}
