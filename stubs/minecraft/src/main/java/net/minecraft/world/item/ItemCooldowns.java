// Stand-in for Minecraft's ItemCooldowns: only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Cooldowns by group (an item's id), counted in ticks of this tracker. */
public class ItemCooldowns {
    private final Map<Identifier, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    private record Cooldown(int startTime, int endTime) {
    }

    public Identifier getCooldownGroup(ItemStack stack) {
        // In this stub the group is always the item's registry id; Minecraft uses the group from
        // the stack's use-cooldown component when the stack has one.
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public boolean isOnCooldown(ItemStack stack) {
        return getCooldownPercent(stack, 0.0F) > 0.0F;
    }

    public float getCooldownPercent(ItemStack stack, float partialTick) {
        Cooldown c = cooldowns.get(getCooldownGroup(stack));
        if (c == null) {
            return 0.0F;
        }
        float total = c.endTime() - c.startTime();
        float left = c.endTime() - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.entrySet().removeIf(e -> {
            boolean over = e.getValue().endTime() <= tickCount;
            if (over) {
                onCooldownEnded(e.getKey());
            }
            return over;
        });
    }

    public void addCooldown(ItemStack stack, int ticks) {
        addCooldown(getCooldownGroup(stack), ticks);
    }

    public void addCooldown(Identifier group, int ticks) {
        cooldowns.put(group, new Cooldown(tickCount, tickCount + ticks));
        onCooldownStarted(group, ticks);
    }

    public void removeCooldown(Identifier group) {
        cooldowns.remove(group);
        onCooldownEnded(group);
    }

    /** A server player's cooldowns tell its client (ServerItemCooldowns). */
    protected void onCooldownStarted(Identifier group, int ticks) {
    }

    protected void onCooldownEnded(Identifier group) {
    }
}
