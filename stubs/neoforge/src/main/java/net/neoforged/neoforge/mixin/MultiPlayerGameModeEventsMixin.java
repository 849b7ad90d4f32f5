// Stand-in for NeoForge's patch of Minecraft's MultiPlayerGameMode: the client's right-clicks.
package net.neoforged.neoforge.mixin;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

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

    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void neoforge$rightClickItem(LocalPlayer player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        PlayerInteractEvent event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickItem(player, player.level(), hand));
        if (!event.isCanceled()) return;
        InteractionResult result = neoforge$result(event);
        if (result == InteractionResult.SUCCESS) {
            connection.send(new ServerboundUseItemPacket(hand, player.getYRot(), player.getXRot()));
        }
        cir.setReturnValue(result);
    }

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void neoforge$rightClickBlock(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir) {
        PlayerInteractEvent event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, player.level(), hand, hit));
        // Only cancelling is read here, unlike NeoForge, where a listener can also deny the
        // block's or the item's part of the use through the event.
        if (!event.isCanceled()) return;
        InteractionResult result = neoforge$result(event);
        if (result == InteractionResult.SUCCESS) {
            connection.send(new ServerboundUseItemOnPacket(hand, hit));
        }
        cir.setReturnValue(result);
    }

    @Unique
    private static InteractionResult neoforge$result(PlayerInteractEvent event) {
        return event.getCancellationResult() != null ? event.getCancellationResult() : InteractionResult.PASS;
    }
}
