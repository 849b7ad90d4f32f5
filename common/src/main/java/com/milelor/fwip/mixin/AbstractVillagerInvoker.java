/*
 * Mixin interface that lets other code call AbstractVillager's addOffersFromTradeSet by casting a
 * villager to this type.
 */
package com.milelor.fwip.mixin;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes an invoker for {@code AbstractVillager#addOffersFromTradeSet}. */
@Mixin(AbstractVillager.class)
public interface AbstractVillagerInvoker {
    /**
     * Mixin generates the body, which forwards the level, the offer list to fill and the trade set
     * key to the target method.
     */
    @Invoker("addOffersFromTradeSet")
    void fwip$addOffersFromTradeSet(ServerLevel level, MerchantOffers out, ResourceKey<TradeSet> tradeSet);
}
