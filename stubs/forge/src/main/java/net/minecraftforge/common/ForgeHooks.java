// Stand-in for Forge's ForgeHooks: only what Forge's patches of Minecraft (the stand-in's mixins) need.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

/** Keeps what a dying entity drops, so that LivingDropsEvent hears of it before it spawns. */
public final class ForgeHooks {
    private static final Map<Entity, List<ItemEntity>> CAPTURED = new IdentityHashMap<>();

    private ForgeHooks() {}

    /** From now on the items {@code entity} drops are kept instead of spawned. */
    public static void captureDrops(Entity entity) {
        CAPTURED.put(entity, new ArrayList<>());
    }

    /** Keeps {@code drop} when {@code entity} is capturing its drops; false when it is not. */
    public static boolean captureDrop(Entity entity, ItemEntity drop) {
        List<ItemEntity> drops = CAPTURED.get(entity);
        return drops != null && drops.add(drop);
    }

    /** Ends the capture and returns what was kept. */
    public static List<ItemEntity> releaseDrops(Entity entity) {
        List<ItemEntity> drops = CAPTURED.remove(entity);
        return drops != null ? drops : new ArrayList<>();
    }
}
