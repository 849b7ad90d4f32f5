// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the darts the console's player
// carries, for ForgeLootTest.
package com.milelor.fwip.forge;

import java.util.ArrayList;
import java.util.List;

import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.item.DartAmmoItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

final class LootProbe {
    private static volatile MinecraftServer server;

    private LootProbe() {}

    /** Catches the server at its next tick. */
    static void attach() {
        FwipServerHooks.onServerTick(s -> server = s);
    }

    /** The darts in the player's inventory, one "id" per stack, "id (disabled)" for a dart the config turned off. */
    static List<String> darts() {
        List<String> out = new ArrayList<>();
        Inventory inventory = server.overworld().players().get(0).getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof DartAmmoItem ammo) {
                out.add(BuiltInRegistries.ITEM.getKey(stack.getItem())
                        + (DartBehaviors.isEnabled(ammo.dartType(stack)) ? "" : " (disabled)"));
            }
        }
        return out;
    }
}
