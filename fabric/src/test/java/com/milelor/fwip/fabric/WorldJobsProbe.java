// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the world's state that
// WorldJobsTest checks, between console lines (while the console waits for input).
package com.milelor.fwip.fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.milelor.fwip.dart.behavior.absurd.meta.BossAuditionDart;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;

final class WorldJobsProbe {
    private static volatile MinecraftServer server;

    private WorldJobsProbe() {}

    /** Catches the server at its next tick. */
    static void attach() {
        ServerTickEvents.END_SERVER_TICK.register(s -> server = s);
    }

    /**
     * The live entities of a type in every level, as "dimension x y z held uuid": held is the main hand's item of a
     * living entity, the stack's item of a dropped one.
     */
    static List<String> entities(String type) {
        List<String> out = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e.isRemoved() || !BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type)) continue;
                var held = e instanceof LivingEntity l ? l.getMainHandItem() : e instanceof ItemEntity i ? i.getItem() : null;
                out.add(String.format(Locale.ROOT, "%s %.2f %.2f %.2f %s %s", level.dimension().identifier(), e.getX(),
                        e.getY(), e.getZ(), held == null ? "-" : BuiltInRegistries.ITEM.getKey(held.getItem()), e.getUUID()));
            }
        }
        return out;
    }

    /** How many players the boss bar of the auditioned mob with this tag is shown to; -1 with no such mob or bar. */
    static int bossBarViewers(String tag) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e instanceof Mob mob && !e.isRemoved() && e.entityTags().contains(tag)) {
                    var bar = BossAuditionDart.get().barOf(mob);
                    return bar == null ? -1 : bar.getPlayers().size();
                }
            }
        }
        return -1;
    }
}
