// Stand-in for Curios' sync of what a player wears: the client hears when a curio slot changes.
package top.theillusivec4.curios.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosSyncPacket;

/**
 * At the end of each server tick, sends the player's curio stacks to its client whenever they
 * differ from the last packet sent.
 */
@Mixin(ServerPlayer.class)
abstract class ServerPlayerMixin {
    @Unique
    private CuriosSyncPacket curios$sent;

    @Inject(method = "tick", at = @At("TAIL"))
    private void curios$sync(CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventoryOrNull(player);
        if (inventory == null || player.connection == null) return;
        if (curios$sent != null && curios$sent.matches(inventory)) return;
        curios$sent = CuriosSyncPacket.of(inventory);
        player.connection.send(curios$sent);
    }
}
