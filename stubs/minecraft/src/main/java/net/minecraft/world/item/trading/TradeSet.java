// Stand-in for Minecraft's TradeSet: only what this mod calls.
package net.minecraft.world.item.trading;

import java.util.List;

/** A data-driven set of offers a merchant may draw from. */
public record TradeSet(List<MerchantOffer> offers) {
}
