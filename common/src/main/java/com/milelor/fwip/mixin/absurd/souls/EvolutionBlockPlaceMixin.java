/*
 * Runs after each BlockItem.place returns and passes successful placements to
 * EvolutionArgumentDart.blockPlaced with the level, the player and the clicked position.
 */
package com.milelor.fwip.mixin.absurd.souls;

import com.milelor.fwip.dart.behavior.absurd.souls.EvolutionArgumentDart;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Notifies Evolution Argument whenever a player successfully places a block on the server. */
@Mixin(BlockItem.class)
public abstract class EvolutionBlockPlaceMixin {
    @Inject(method = "place", at = @At("RETURN"), require = 1)
    private void fwip$evolutionBlockPlaced(BlockPlaceContext context,
                                           CallbackInfoReturnable<InteractionResult> callback) {
        // consumesAction excludes placements that failed or passed, the ServerLevel check leaves
        // out the client side, and contexts without a player are skipped because blockPlaced needs
        // one.
        if (callback.getReturnValue().consumesAction() && context.getLevel() instanceof ServerLevel level
                && context.getPlayer() != null) {
            // For a placement context, getClickedPos is the position the block goes into.
            EvolutionArgumentDart.blockPlaced(level, context.getPlayer(), context.getClickedPos());
        }
    }
}
