package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipTabs;
import com.milelor.fwip.registry.Reg;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** Items of Stage Fright: the golden tomato the crowd throws now and then. */
public final class StageItems {
    private StageItems() {}

    /**
     * Uncommon food. The food component here is the fallback; {@link GoldenTomatoItem} rewrites it
     * from the dart's config when eaten.
     */
    public static final RegistryEntry<Item, GoldenTomatoItem> GOLDEN_TOMATO =
            Reg.item("golden_tomato", GoldenTomatoItem::new,
                    () -> new Item.Properties().food(GoldenTomatoItem.food()).rarity(Rarity.UNCOMMON));

    /** The golden tomato follows the stage fright dart in the creative tab, and its toggle. */
    static void init() {
        FwipTabs.addExtra(DartTypes.STAGE_FRIGHT, GOLDEN_TOMATO::get);
    }
}
