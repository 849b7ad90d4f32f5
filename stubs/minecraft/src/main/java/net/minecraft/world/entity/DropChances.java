// Stand-in for Minecraft's DropChances: only what this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

/** The chance, per equipment slot, that a mob drops what it wears there. */
public final class DropChances {
    public static final float DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;
    private final Map<EquipmentSlot, Float> bySlot = new EnumMap<>(EquipmentSlot.class);

    public float byEquipment(EquipmentSlot slot) {
        return bySlot.getOrDefault(slot, DEFAULT_EQUIPMENT_DROP_CHANCE);
    }

    public void set(EquipmentSlot slot, float chance) {
        bySlot.put(slot, chance);
    }
}
