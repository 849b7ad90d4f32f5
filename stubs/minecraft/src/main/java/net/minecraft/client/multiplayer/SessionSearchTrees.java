// Stand-in for Minecraft's SessionSearchTrees: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

/** The creative search lists: the stacks searched by tooltip and by tag. */
public class SessionSearchTrees {
    private List<ItemStack> tooltipStacks = List.of();
    private List<ItemStack> tagStacks = List.of();

    public void updateCreativeTooltips(RegistryAccess registries, List<ItemStack> stacks) {
        this.tooltipStacks = List.copyOf(stacks);
    }

    public void updateCreativeTags(List<ItemStack> stacks) {
        this.tagStacks = List.copyOf(stacks);
    }

    public List<ItemStack> tooltipStacks() {
        return this.tooltipStacks;
    }

    public List<ItemStack> tagStacks() {
        return this.tagStacks;
    }
}
