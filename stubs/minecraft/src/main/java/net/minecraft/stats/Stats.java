// Stand-in for Minecraft's Stats: only what this mod calls.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    /**
     * Not registered here; Minecraft registers each stat type.
     */
    public static final StatType<Block> BLOCK_MINED = new StatType<>("mined");
    public static final StatType<Item> ITEM_USED = new StatType<>("used");
    public static final StatType<Identifier> CUSTOM = new StatType<>("custom");
    public static final Identifier JUMP = Identifier.withDefaultNamespace("jump");
    public static final Identifier EAT_CAKE_SLICE = Identifier.withDefaultNamespace("eat_cake_slice");

    private Stats() {
    }
}
