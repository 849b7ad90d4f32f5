// Stand-in for Curios' player slots: what it gives a player from its data, where the inventory menu shows them.
package top.theillusivec4.curios.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import standin.mods.WornSlots;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * A player's curio slots: the slot types any mod's {@code data/<ns>/curios/entities/*.json} gives players, one slot
 * each, taking the items of the item tag {@code curios:<slot type>}. The player gets them as its curios inventory, and
 * its inventory menu shows them after its own slots (where the real Curios opens them on a screen of their own).
 */
public final class CurioSlots {
    private CurioSlots() {}

    /** Gives the player its curio slots; returns the inventory menu's slots over them. */
    public static List<Slot> give(ServerPlayer player) {
        List<String> types = WornSlots.playerSlots(((ServerLevel) player.level()).getServer().getResourceManager(),
                null, "curios/entities");
        Map<String, List<ItemStack>> slots = new LinkedHashMap<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        for (String type : types) {
            slots.put(type, List.of(ItemStack.EMPTY));
            tags.add(WornSlots.tag("curios", type));
        }
        ICuriosItemHandler inventory = new ICuriosItemHandler(slots);
        CuriosApi.setCuriosInventory(player, inventory);
        return WornSlots.menuSlots(tags, new WornSlots.Store() {
            @Override
            public ItemStack get(int slot) {
                return inventory.getCurios().get(types.get(slot)).get(0);
            }

            @Override
            public void set(int slot, ItemStack stack) {
                inventory.setEquippedCurio(types.get(slot), 0, stack);
            }
        }, 77, 8);
    }
}
