// Stand-in for WTHIT's ItemListComponent: only what this mod calls.
package mcp.mobius.waila.api.component;

import java.util.List;

import mcp.mobius.waila.api.ITooltipComponent;

import net.minecraft.world.item.ItemStack;

/** A row of item icons. */
public final class ItemListComponent implements ITooltipComponent {
    private final List<ItemStack> items;

    public ItemListComponent(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public List<ItemStack> getItems() {
        return items;
    }
}
