// Stand-in for Trinkets's TrinketSlotAccess: only what this mod calls.
package eu.pb4.trinkets.api;

import net.minecraft.world.item.ItemStack;

/** One trinket slot and the stack it holds. */
public final class TrinketSlotAccess {
    private final String name;
    private final boolean hidden;
    private ItemStack stack;

    public TrinketSlotAccess(String name, boolean hidden, ItemStack stack) {
        this.name = name;
        this.hidden = hidden;
        this.stack = stack;
    }

    public ItemStack get() {
        return stack;
    }

    public void set(ItemStack stack) {
        this.stack = stack;
    }

    public String name() {
        return name;
    }

    public boolean hidden() {
        return hidden;
    }
}
