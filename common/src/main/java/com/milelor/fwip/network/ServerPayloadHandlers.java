package com.milelor.fwip.network;

import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigText;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.item.DartAmmo;
import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.network.payload.ClientCompatPayload;
import com.milelor.fwip.network.payload.ConfigEditPayload;
import com.milelor.fwip.network.payload.HandshakeReplyPayload;
import com.milelor.fwip.network.payload.SelectDartPayload;
import com.milelor.fwip.network.payload.SelfPullPayload;
import com.milelor.fwip.pull.PullManager;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipSounds;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side handlers for the inbound Fwip payloads.
 */
final class ServerPayloadHandlers {

    private ServerPayloadHandlers() {}

    /** A handshake reply: check the version and protocol the client names, refuse it on a mismatch. */
    static void handshakeReply(HandshakeReplyPayload p, ServerPlayer player) {
        Handshake.reply(player, p.modVersion(), p.protocol());
    }

    /**
     * An edit from the config screen. It needs gamemaster permission; an unknown key is ignored, a
     * rejected value is reported with its key and range, and an accepted one is announced as a
     * server-side config change.
     */
    static void configEdit(ConfigEditPayload p, ServerPlayer player) {
        // Permission is checked before the key lookup, so a player without it gets the same
        // message for any key.
        if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            player.sendSystemMessage(Component.translatable("fwip.config.no_permission"));
            return;
        }
        ConfigValue<?> v = FwipConfig.SERVER.get(p.key());
        // An unknown key gets no reply at all.
        if (v == null) {
            return;
        }
        // Only an accepted value leads to the change announcement below.
        if (!v.set(p.value())) {
            player.sendSystemMessage(Component.translatable(
                    "fwip.config.invalid", p.key(), p.value(), ConfigText.range(v)));
            return;
        }
        FwipConfig.changedOnServer(player.level().getServer());
    }

    /** Cycle the selected dart of the player's first pouch while a blowgun is held in either hand. */
    static void selectDart(SelectDartPayload p, ServerPlayer player) {
        // With no blowgun in either hand, the request is ignored without a reply.
        if (!(player.getMainHandItem().getItem() instanceof BlowgunItem)
                && !(player.getOffhandItem().getItem() instanceof BlowgunItem)) {
            return;
        }
        ItemStack pouch = DartAmmo.firstPouch(player);
        if (pouch == null) {
            return;
        }
        PouchContents c = pouch.getOrDefault(FwipComponents.POUCH.get(), PouchContents.EMPTY);
        // Only the sign of step counts, and zero counts as forward: a step of 5 moves one dart
        // forward, and -3 moves one back.
        PouchContents next = c.cycle(p.step() >= 0 ? 1 : -1);
        // If the cycle leaves the selection as it was, nothing is written, played or shown.
        if (next.selected() != c.selected()) {
            pouch.set(FwipComponents.POUCH.get(), next);
            // This runs after the component is set, so the compat hook sees the new selection.
            FwipCompat.wornPouchChanged(player, pouch);
            // With a null player, the sound goes to everyone in range, the sender included.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    FwipSounds.POUCH_SELECT.get(), SoundSource.PLAYERS, 0.5f, 1.2f);
            player.sendOverlayMessage(next.selectedStack().getHoverName());
        }
    }

    /**
     * A player's hold or release of an active dart. Holding is a world action, so a spectating or
     * dead player's hold is ignored; a release is accepted whenever it comes, so a hold can always
     * be resolved.
     */
    static void selfPull(SelfPullPayload p, ServerPlayer player) {
        // Only a hold is gated. A release always reaches PullManager.
        if (p.holding() && !ServerboundGuard.actsInWorld(player)) {
            return;
        }
        PullManager.playerHold(player, p.holding());
    }

    /** A client's report of its optional render mods, handed to the compat integrations. */
    static void clientCompat(ClientCompatPayload p, ServerPlayer player) {
        // List.copyOf hands the integrations an unmodifiable copy and throws on a null element.
        FwipCompat.clientReported(player, new FwipCompat.ClientReport(p.dynamicLights(), List.copyOf(p.active())));
    }

    /** Whether a key is known to the server config and that config is server-side. */
    private static boolean isServerSide(ConfigValue<?> v) {
        return FwipConfig.SERVER.get(v.key()) != null && FwipConfig.SERVER.side() == ConfigSpec.Side.SERVER;
    }
}
