// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the world's state that
// ForgeEventJobsTest checks, between console lines.
package com.milelor.fwip.forge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

final class ForgeEventsProbe {
    private ForgeEventsProbe() {}

    /** The item stacks lying in the overworld, as "count id". */
    static List<String> droppedItems() {
        List<String> out = new ArrayList<>();
        for (Entity e : ServerLifecycleHooks.getCurrentServer().overworld().getAllEntities()) {
            if (e instanceof ItemEntity item && !item.isRemoved()) {
                out.add(item.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem()));
            }
        }
        return out;
    }
}
