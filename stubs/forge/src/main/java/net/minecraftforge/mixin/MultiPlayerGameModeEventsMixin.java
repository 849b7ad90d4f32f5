// Stand-in for Forge's patch of Minecraft's MultiPlayerGameMode: the client's right-clicks.
package net.minecraftforge.mixin;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts PlayerInteractEvent.RightClickItem and RightClickBlock on the client as its use begins, before anything is
 * sent: cancelling answers with the event's result, and only a SUCCESS still sends the use to the server.
 */
@Mixin(MultiPlayerGameMode.class)
abstract class MultiPlayerGameModeEventsMixin {
    @Shadow
    @Final
    private ClientPacketListener connection;

    /**
     * Injecting at HEAD posts the event before any of the game's own checks in useItem, spectator
     * mode included; Forge posts it only once those checks have passed.
     */
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void forge$rightClickItem(LocalPlayer player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (!PlayerInteractEvent.RightClickItem.BUS.post(event)) return;
        InteractionResult result = forge$result(event);
        if (result == InteractionResult.SUCCESS) {
            connection.send(new ServerboundUseItemPacket(hand, player.getYRot(), player.getXRot()));
        }
        cir.setReturnValue(result);
    }

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forge$rightClickBlock(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit);
        if (!PlayerInteractEvent.RightClickBlock.BUS.post(event)) return;
        InteractionResult result = forge$result(event);
        if (result == InteractionResult.SUCCESS) {
            connection.send(new ServerboundUseItemOnPacket(hand, hit));
        }
        cir.setReturnValue(result);
    }

    @Unique
    private static InteractionResult forge$result(PlayerInteractEvent event) {
        return event.getCancellationResult() != null ? event.getCancellationResult() : InteractionResult.PASS;
    }
}
