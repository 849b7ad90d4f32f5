// Stand-in for Trinkets' sync packet: what a player wears in its trinket slots, sent to its client.
package eu.pb4.trinkets.impl;

import java.util.ArrayList;
import java.util.List;

import eu.pb4.trinkets.api.TrinketAttachment;
import eu.pb4.trinkets.api.TrinketSlotAccess;
import eu.pb4.trinkets.api.TrinketsApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientGamePacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.item.ItemStack;

/** The slot names and their stacks, in order; the client's player takes them as its attachment. */
public record TrinketsSyncPacket(List<String> names, List<ItemStack> stacks) implements ClientGamePacket {
    /** The attachment's slots as they are now (copies of the stacks). */
    public static TrinketsSyncPacket of(TrinketAttachment attachment) {
        List<String> names = new ArrayList<>();
        List<ItemStack> stacks = new ArrayList<>();
        for (TrinketSlotAccess slot : attachment.slots()) {
            names.add(slot.name());
            stacks.add(slot.get().copy());
        }
        return new TrinketsSyncPacket(names, stacks);
    }

    /** Whether the attachment's slots still hold what this packet sent. */
    public boolean matches(TrinketAttachment attachment) {
        if (attachment.slots().size() != stacks.size()) return false;
        for (int i = 0; i < stacks.size(); i++) {
            if (!ItemStack.matches(stacks.get(i), attachment.slots().get(i).get())) return false;
        }
        return true;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        List<TrinketSlotAccess> slots = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) slots.add(new TrinketSlotAccess(names.get(i), false, stacks.get(i).copy()));
        TrinketsApi.setAttachment(player, new TrinketAttachment(slots));
    }
}
