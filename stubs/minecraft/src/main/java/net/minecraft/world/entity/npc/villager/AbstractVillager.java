// Stand-in for Minecraft's AbstractVillager: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    private net.minecraft.world.item.trading.MerchantOffers offers;

    /** The offers, filled by updateTrades the first time they are asked for on the server. */
    public net.minecraft.world.item.trading.MerchantOffers getOffers() {
        if (offers == null) {
            offers = new net.minecraft.world.item.trading.MerchantOffers();
            if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
                updateTrades(sl);
            }
        }
        return offers;
    }

    /** A right-click opens the trades, when there are any (not while the player sneaks). */
    @Override
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        if (player.isSecondaryUseActive()) {
            return super.mobInteract(player, hand);
        }
        if (level() instanceof net.minecraft.server.level.ServerLevel && !getOffers().isEmpty()) {
            player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (id, inventory, p) -> new net.minecraft.world.inventory.MerchantMenu(id, inventory, this), getDisplayName()));
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** A player bought from {@code offer}: it is used once more, and the merchant gains what the trade is worth. */
    public void notifyTrade(net.minecraft.world.item.trading.MerchantOffer offer) {
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    /** What a trade brings the merchant; a merchant that keeps no experience gains nothing. */
    protected void rewardTradeXp(net.minecraft.world.item.trading.MerchantOffer offer) {
    }

    /** The experience the merchant has gained from trades. */
    public int getVillagerXp() {
        return 0;
    }

    /** Forgets the offers, so the next getOffers builds them anew. */
    protected void resetOffers() {
        offers = null;
    }

    /** Adds this merchant's new offers (on first use and when a villager levels up). */
    protected abstract void updateTrades(net.minecraft.server.level.ServerLevel level);

    /** Adds the offers the trade set (as loaded) draws to the list; none when it is not loaded. */
    protected void addOffersFromTradeSet(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.trading.MerchantOffers offers,
                                         net.minecraft.resources.ResourceKey<net.minecraft.world.item.trading.TradeSet> tradeSet) {
        net.minecraft.core.Registry<net.minecraft.world.item.trading.VillagerTrade> trades =
                level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.VILLAGER_TRADE);
        level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.TRADE_SET).getOptional(tradeSet)
                .ifPresent(set -> offers.addAll(set.createOffers(level, this, trades::getValue)));
    }
}
