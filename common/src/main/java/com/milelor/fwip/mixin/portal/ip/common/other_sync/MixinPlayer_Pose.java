package com.milelor.fwip.mixin.portal.ip.common.other_sync;

import com.milelor.fwip.portal.ip.ducks.IEEntity;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class)
public class MixinPlayer_Pose {
    /**
     * Keeps the server from changing the player's pose while the player is recently colliding with a portal.
     */
    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void fwip$onUpdatePlayerPose(CallbackInfo ci) {
        // Mixin merges this class into Player, so casting this through Object is how the injected
        // code reaches the player instance it runs on.
        Player player = (Player) (Object) this;

        // Skip the server-side pose update for players recently colliding with a portal
        if (!player.level().isClientSide() && ((IEEntity) player).ip_isRecentlyCollidingWithPortal()) {
            // Cancelling at HEAD skips the whole pose update, so the pose stays unchanged for that
            // tick.
            ci.cancel();
        }
    }
}
