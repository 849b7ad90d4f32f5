// Stand-in for Fabric API's patch of Minecraft's MultiPlayerGameMode: only what this mod calls.
package net.fabricmc.fabric.mixin.event.interaction.client;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fires {@link UseItemCallback} on the client as its use of an item begins, before anything is sent: a result other
 * than PASS is the use's result, and only a SUCCESS still sends the use to the server.
 */
@Mixin(MultiPlayerGameMode.class)
abstract class MultiPlayerGameModeMixin {
    @Shadow
    @Final
    private ClientPacketListener connection;

    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void fabric$useItem(LocalPlayer player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        if (result == InteractionResult.PASS) return;
        if (result == InteractionResult.SUCCESS) {
            connection.send(new ServerboundUseItemPacket(hand, player.getYRot(), player.getXRot()));
        }
        cir.setReturnValue(result);
    }
}
