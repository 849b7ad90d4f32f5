// Stand-in for NeoForge's patch of Minecraft's ServerPlayerGameMode: right-clicks and block breaks.
package net.neoforged.neoforge.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts PlayerInteractEvent.RightClickItem and RightClickBlock once the use may go ahead (cancelling answers with
 * the event's result), and BreakBlockEvent before a player breaks a block (cancelling keeps the block).
 */
@Mixin(ServerPlayerGameMode.class)
abstract class ServerPlayerGameModeEventsMixin {
    @Shadow
    @Final
    protected ServerPlayer player;

    @Inject(method = "useItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;getCount()I",
            ordinal = 0), cancellable = true)
    private void neoforge$rightClickItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        PlayerInteractEvent event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, level, hand));
        if (event.isCanceled()) {
            cir.setReturnValue(neoforge$result(event));
        }
    }

    @Inject(method = "useItemOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
            ordinal = 0), cancellable = true)
    private void neoforge$rightClickBlock(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        PlayerInteractEvent event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, level, hand, hit));
        // Only cancelling is read here, unlike NeoForge, where a listener can also deny the
        // block's or the item's part of the use through the event.
        if (event.isCanceled()) {
            cir.setReturnValue(neoforge$result(event));
        }
    }

    @org.spongepowered.asm.mixin.Unique
    private static InteractionResult neoforge$result(PlayerInteractEvent event) {
        return event.getCancellationResult() != null ? event.getCancellationResult() : InteractionResult.PASS;
    }

    @Inject(method = "destroyBlock", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;",
            ordinal = 0), cancellable = true)
    private void neoforge$breakBlock(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        ServerLevel level = (ServerLevel) player.level();
        // A cancelled break just returns false here, unlike NeoForge, which also sends the client
        // the block that is still there.
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, level.getBlockState(pos), player)).isCanceled()) {
            cir.setReturnValue(false);
        }
    }
}
