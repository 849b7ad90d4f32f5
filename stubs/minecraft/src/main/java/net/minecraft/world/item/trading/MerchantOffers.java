// Stand-in for Minecraft's MerchantOffers: only what this mod calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A merchant's offers, in order. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
}
