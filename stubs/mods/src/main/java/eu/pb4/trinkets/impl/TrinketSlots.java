// Stand-in for Trinkets' player slots: what it gives a player from its data, where the inventory menu shows them.
package eu.pb4.trinkets.impl;

import java.util.ArrayList;
import java.util.List;

import eu.pb4.trinkets.api.TrinketAttachment;
import eu.pb4.trinkets.api.TrinketSlotAccess;
import eu.pb4.trinkets.api.TrinketsApi;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import standin.mods.WornSlots;

/**
 * A player's trinket slots: the {@code group/slot} names {@code data/trinkets/entities/*.json} gives players, each
 * taking the items of the item tag {@code trinkets:group/slot}. The player gets them as its Trinkets attachment, and
 * its inventory menu shows them after its own slots.
 */
public final class TrinketSlots {
    private TrinketSlots() {}

    /** Gives the player its trinket slots; returns the inventory menu's slots over them. */
    public static List<Slot> give(ServerPlayer player) {
        List<String> names = WornSlots.playerSlots(((ServerLevel) player.level()).getServer().getResourceManager(),
                "trinkets", "entities");
        List<TrinketSlotAccess> slots = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        for (String name : names) {
            slots.add(new TrinketSlotAccess(name, false, ItemStack.EMPTY));
            tags.add(WornSlots.tag("trinkets", name));
        }
        TrinketAttachment attachment = new TrinketAttachment(slots);
        TrinketsApi.setAttachment(player, attachment);
        return WornSlots.menuSlots(tags, new WornSlots.Store() {
            @Override
            public ItemStack get(int slot) {
                return attachment.slots().get(slot).get();
            }

            @Override
            public void set(int slot, ItemStack stack) {
                attachment.slots().get(slot).set(stack);
            }
        }, 77, 8);
    }
}
