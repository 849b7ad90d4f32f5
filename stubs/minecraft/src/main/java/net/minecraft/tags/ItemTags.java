// Stand-in for Minecraft's ItemTags: only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Minecraft's ItemTags has far more tags than these five.
 */
public final class ItemTags {
    private ItemTags() {
    }

    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> DYES = create("dyes");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> SPEARS = create("spears");
    public static final TagKey<Item> SWORDS = create("swords");

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
