// Stand-in for Curios' sync packet: what a player wears in its curio slots, sent to its client.
package top.theillusivec4.curios.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientGamePacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Each slot type's stacks, in order; the client's player takes them as its curios inventory. */
public record CuriosSyncPacket(Map<String, List<ItemStack>> curios) implements ClientGamePacket {
    /** The inventory's slots as they are now (copies of the stacks). */
    public static CuriosSyncPacket of(ICuriosItemHandler inventory) {
        return new CuriosSyncPacket(copy(inventory.getCurios()));
    }

    private static Map<String, List<ItemStack>> copy(Map<String, List<ItemStack>> curios) {
        Map<String, List<ItemStack>> copies = new LinkedHashMap<>();
        curios.forEach((type, stacks) -> copies.put(type, stacks.stream().map(ItemStack::copy).toList()));
        return copies;
    }

    /** Whether the inventory's slots still hold what this packet sent. */
    public boolean matches(ICuriosItemHandler inventory) {
        if (!inventory.getCurios().keySet().equals(curios.keySet())) return false;
        for (Map.Entry<String, List<ItemStack>> e : curios.entrySet()) {
            List<ItemStack> now = inventory.getCurios().get(e.getKey());
            if (now.size() != e.getValue().size()) return false;
            for (int i = 0; i < now.size(); i++) {
                if (!ItemStack.matches(e.getValue().get(i), now.get(i))) return false;
            }
        }
        return true;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) CuriosApi.setCuriosInventory(player, new ICuriosItemHandler(copy(curios)));
    }
}
