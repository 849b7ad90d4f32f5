// Stand-in for Minecraft's MerchantOffers: only what this mod calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import net.minecraft.world.item.ItemStack;

/** A merchant's offers, in order. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    /** The offer the payment satisfies: the picked one ({@code hint}) when it does, else the first that does. */
    public MerchantOffer getRecipeFor(ItemStack a, ItemStack b, int hint) {
        if (hint >= 0 && hint < size() && get(hint).satisfiedBy(a, b)) {
            return get(hint);
        }
        for (MerchantOffer offer : this) {
            if (offer.satisfiedBy(a, b)) {
                return offer;
            }
        }
        return null;
    }
}
