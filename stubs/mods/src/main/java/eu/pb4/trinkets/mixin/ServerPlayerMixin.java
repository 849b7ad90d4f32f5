// Stand-in for Trinkets' sync of what a player wears: the client hears when a trinket slot changes.
package eu.pb4.trinkets.mixin;

import eu.pb4.trinkets.api.TrinketAttachment;
import eu.pb4.trinkets.api.TrinketsApi;
import eu.pb4.trinkets.impl.TrinketsSyncPacket;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerMixin {
    @Unique
    private TrinketsSyncPacket trinkets$sent;

    @Inject(method = "tick", at = @At("TAIL"))
    private void trinkets$sync(CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        TrinketAttachment attachment = TrinketsApi.getAttachment(player);
        if (attachment == null || player.connection == null) return;
        if (trinkets$sent != null && trinkets$sent.matches(attachment)) return;
        trinkets$sent = TrinketsSyncPacket.of(attachment);
        player.connection.send(trinkets$sent);
    }
}
