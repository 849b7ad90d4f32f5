// Stand-in for Forge's patch of Minecraft's ServerPlayerGameMode: right-clicks and block breaks.
package net.minecraftforge.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts PlayerInteractEvent.RightClickItem and RightClickBlock once the use may go ahead (cancelling answers with
 * the event's result), and BlockEvent.BreakEvent before a player breaks a block (a denied break keeps the block).
 */
@Mixin(ServerPlayerGameMode.class)
abstract class ServerPlayerGameModeEventsMixin {
    @Shadow
    @Final
    protected ServerPlayer player;

    @Inject(method = "useItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;getCount()I",
            ordinal = 0), cancellable = true)
    private void forge$rightClickItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (PlayerInteractEvent.RightClickItem.BUS.post(event)) {
            cir.setReturnValue(forge$result(event));
        }
    }

    @Inject(method = "useItemOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
            ordinal = 0), cancellable = true)
    private void forge$rightClickBlock(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit);
        // Only cancelling is acted on here; Forge's own patch also reads the event's useBlock and
        // useItem settings, which can skip the block's part or the item's part of the use.
        if (PlayerInteractEvent.RightClickBlock.BUS.post(event)) {
            cir.setReturnValue(forge$result(event));
        }
    }

    @Unique
    private static InteractionResult forge$result(PlayerInteractEvent event) {
        return event.getCancellationResult() != null ? event.getCancellationResult() : InteractionResult.PASS;
    }

    @Inject(method = "destroyBlock", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;",
            ordinal = 0), cancellable = true)
    private void forge$breakBlock(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        ServerLevel level = (ServerLevel) player.level();
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player,
                Result.DEFAULT);
        BlockEvent.BreakEvent.BUS.post(event);
        if (event.getResult().isDenied()) {
            cir.setReturnValue(false);
        }
    }
}
