package com.milelor.fwip.neoforge.mixin;

import com.milelor.fwip.loot.FwipTrades;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends Fwip's trade sets once a merchant has filled its own offers: {@link FwipTrades} works on the
 * merchant and its offers after {@code updateTrades}, which no trade event of the loader hands on.
 */
@Mixin({Villager.class, WanderingTrader.class})
abstract class MerchantTradesMixin {

    @Inject(method = "updateTrades", at = @At("RETURN"), require = 1)
    private void fwip$afterTrades(ServerLevel level, CallbackInfo ci) {
        Object self = this;
        if (self instanceof Villager villager) {
            FwipTrades.afterVillagerTrades(villager, level);
        } else {
            FwipTrades.afterWanderingTrades((AbstractVillager) self, level);
        }
    }
}
