package com.milelor.fwip.loot;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.dart.DartBehaviors;

/**
 * Villager trade injection: appends fwip's dart offers from data-driven trade
 * sets to villagers and wandering traders, gated by {@code villager_trades}.
 * <p>Every offer added here is re-filtered against the dart enable flags.</p>
 */
public final class FwipTrades {

    private FwipTrades() {}

    /** Adds the trade set for the villager's profession and level. */
    public static void afterVillagerTrades(net.minecraft.world.entity.npc.villager.Villager villager,
            net.minecraft.server.level.ServerLevel level) {
        // Both the general trades option and the fletchers option must be on.
        if (!CoreValues.General.VILLAGER_TRADES.on() || !SystemValues.Trades.FLETCHERS.on()) return;
        net.minecraft.world.entity.npc.villager.VillagerData data = villager.getVillagerData();
        net.minecraft.resources.Identifier prof = data.profession().unwrapKey()
                .map(net.minecraft.resources.ResourceKey::identifier).orElse(null);
        if (prof == null) return;   // profession without a registry key
        // Only the profession path is used, so level 2 fletchers read
        // Fwip.id("villager/fletcher/level_2"). Professions from different namespaces that share a
        // path share a set.
        add(villager, level, Fwip.id("villager/" + prof.getPath() + "/level_" + data.level()));
    }

    /** Adds the wandering trader's trade set. */
    public static void afterWanderingTrades(net.minecraft.world.entity.npc.villager.AbstractVillager trader,
            net.minecraft.server.level.ServerLevel level) {
        if (!CoreValues.General.VILLAGER_TRADES.on() || !SystemValues.Trades.WANDERING_TRADER.on()) return;
        add(trader, level, Fwip.id("wandering_trader"));
    }

    public static void add(net.minecraft.world.entity.npc.villager.AbstractVillager merchant,
            net.minecraft.server.level.ServerLevel level, net.minecraft.resources.Identifier setId) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.item.trading.TradeSet> key =
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.TRADE_SET, setId);
        // A missing trade set leaves the offers untouched.
        if (level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.TRADE_SET)
                .get(key).isEmpty()) return;
        net.minecraft.world.item.trading.MerchantOffers offers = merchant.getOffers();
        // Offers from index before onward are the ones this call added. Only those are filtered
        // and made distinct.
        int before = offers.size();
        ((com.milelor.fwip.mixin.AbstractVillagerInvoker) merchant).fwip$addOffersFromTradeSet(level, offers, key);
        // filter this call's offers, then (opt-in) make their darts distinct
        for (int i = offers.size() - 1; i >= before; i--) {
            net.minecraft.world.item.trading.MerchantOffer offer = offers.get(i);
            net.minecraft.world.item.ItemStack result = offer.getResult();
            // Because && binds tighter, this drops an empty result, or a dart result whose
            // behavior is disabled.
            if (result.isEmpty() || result.getItem() instanceof com.milelor.fwip.item.DartAmmoItem ammo
                    && !DartBehaviors.isEnabled(ammo.dartType(result))) {
                offers.remove(i);
            }
        }
        if (SystemValues.Trades.DISTINCT_RANDOM.on()) distinctDarts(level, offers, before);
    }

    /** Replaces each newly added non-plain dart offer whose type is already
     *  offered with a randomly picked type not yet offered, keeping the count,
     *  costs and trade stats. The duplicate stays when no such type is left. */
    private static void distinctDarts(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.item.trading.MerchantOffers offers, int firstNew) {
        // Types the merchant already sold before this call count as taken.
        java.util.Set<com.milelor.fwip.dart.DartType> offered = new java.util.HashSet<>();
        for (int i = 0; i < firstNew; i++) {
            net.minecraft.world.item.ItemStack r = offers.get(i).getResult();
            if (r.getItem() instanceof com.milelor.fwip.item.DartAmmoItem ammo) offered.add(ammo.dartType(r));
        }
        for (int i = firstNew; i < offers.size(); i++) {
            net.minecraft.world.item.trading.MerchantOffer o = offers.get(i);
            net.minecraft.world.item.ItemStack r = o.getResult();
            if (!(r.getItem() instanceof com.milelor.fwip.item.DartAmmoItem ammo)) continue;
            com.milelor.fwip.dart.DartType type = ammo.dartType(r);
            // The first offer of a type is kept, and so are plain duplicates.
            if (offered.add(type) || type == com.milelor.fwip.dart.DartTypes.PLAIN) continue;
            // Plain and absurd types join this pool only through their config options, and never
            // any type already offered.
            com.milelor.fwip.dart.DartType other = RandomSpecialDartFunction.pick(level, false, t -> !offered.contains(t));
            if (other == null) continue;
            offered.add(other);
            // Only item and count carry over; other components of the original result are not
            // copied.
            net.minecraft.world.item.ItemStack swapped = new net.minecraft.world.item.ItemStack(
                    com.milelor.fwip.registry.FwipItems.dart(other), r.getCount());
            // Costs, uses, max uses, xp, price multiplier and demand are copied unchanged.
            offers.set(i, new net.minecraft.world.item.trading.MerchantOffer(o.getItemCostA(), o.getItemCostB(), swapped,
                    o.getUses(), o.getMaxUses(), o.getXp(), o.getPriceMultiplier(), o.getDemand()));
        }
    }
}
