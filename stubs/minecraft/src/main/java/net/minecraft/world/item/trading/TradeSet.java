// Stand-in for Minecraft's TradeSet: only what this mod calls.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

/** A pool of trades (by id) from which a merchant draws {@code amount} offers, repeats allowed or not. */
public record TradeSet(List<Identifier> trades, NumberProvider amount, boolean allowDuplicates) {
    public static final Codec<TradeSet> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.listOf().fieldOf("trades").forGetter(TradeSet::trades),
            NumberProviders.CODEC.fieldOf("amount").forGetter(TradeSet::amount),
            Codec.BOOL.optionalFieldOf("allow_duplicates", false).forGetter(TradeSet::allowDuplicates)
    ).apply(i, TradeSet::new));

    /** Draws the offers: trade ids the resolver does not know are skipped. */
    public List<MerchantOffer> createOffers(ServerLevel level, Entity trader, Function<Identifier, VillagerTrade> resolver) {
        RandomSource random = level.getRandom();
        LootContext context = new LootContext(new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, trader.position())
                .withParameter(LootContextParams.THIS_ENTITY, trader)
                .create(LootContextParamSets.VILLAGER_TRADE), random, null);
        List<VillagerTrade> pool = new ArrayList<>();
        for (Identifier id : trades) {
            VillagerTrade t = resolver.apply(id);
            if (t != null) {
                pool.add(t);
            }
        }
        List<MerchantOffer> out = new ArrayList<>();
        int n = amount.getInt(context);
        for (int i = 0; i < n && !pool.isEmpty(); i++) {
            VillagerTrade t = allowDuplicates ? pool.get(random.nextInt(pool.size())) : pool.remove(random.nextInt(pool.size()));
            out.add(t.getOffer(level, trader, random));
        }
        return out;
    }
}
