// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the world's state that
// NeoForgeEventJobsTest checks, between console lines.
package com.milelor.fwip.neoforge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class NeoForgeEventsProbe {
    private static volatile MinecraftServer server;

    private NeoForgeEventsProbe() {}

    /** Catches the server at its next tick. */
    static void attach() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> server = e.getServer());
    }

    /** The item stacks lying in the overworld, as "count id". */
    static List<String> droppedItems() {
        List<String> out = new ArrayList<>();
        for (Entity e : server.overworld().getAllEntities()) {
            if (e instanceof ItemEntity item && !item.isRemoved()) {
                out.add(item.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem()));
            }
        }
        return out;
    }
}
