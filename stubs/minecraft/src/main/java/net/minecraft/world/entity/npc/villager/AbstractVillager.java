// Stand-in for Minecraft's AbstractVillager: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractVillager extends AgeableMob {
    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    private final net.minecraft.world.item.trading.MerchantOffers offers = new net.minecraft.world.item.trading.MerchantOffers();

    public net.minecraft.world.item.trading.MerchantOffers getOffers() {
        return offers;
    }

    /** Adds the trade set's offers to the list. */
    protected void addOffersFromTradeSet(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.trading.MerchantOffers offers,
                                         net.minecraft.resources.ResourceKey<net.minecraft.world.item.trading.TradeSet> tradeSet) {
    }
}
