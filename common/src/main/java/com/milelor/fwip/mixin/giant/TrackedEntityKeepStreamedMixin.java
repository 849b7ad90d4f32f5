package com.milelor.fwip.mixin.giant;

import com.milelor.fwip.dart.behavior.elemental.TrackingDart;
import com.milelor.fwip.dart.behavior.mind.HitchhikerDart;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Keeps an entity seen by a player past its tracking range while a Tracking Dart or a Hitchhiker
 * ride asks for it ({@link TrackingDart#keepStreamed}, {@link HitchhikerDart#keepStreamed}).
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
abstract class TrackedEntityKeepStreamedMixin {
    /** The entity this tracker belongs to. */
    @Shadow
    @Final
    Entity entity;

    /** The per-player verdict of updatePlayer: seen in range, or kept streamed to that player. */
    @ModifyVariable(method = "updatePlayer", at = @At("STORE"), require = 1)
    private boolean fwip$keepStreamed(final boolean seen, final ServerPlayer player) {
        return seen || TrackingDart.keepStreamed(this.entity, player)
                || HitchhikerDart.keepStreamed(this.entity, player);
    }
}
