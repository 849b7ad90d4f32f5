// Stand-in for Minecraft's VillagerTrade: only what this mod calls.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

/**
 * One trade as data: what the merchant wants (a count that may be rolled), what it gives (changed by loot
 * functions), how often it can be used, the experience and the price multiplier.
 */
public record VillagerTrade(Cost wants, Optional<Cost> additionalWants, ItemStackTemplate gives, int maxUses, int xp,
        float reputationDiscount, List<LootItemFunction> givenItemModifiers) {
    public static final Codec<VillagerTrade> CODEC = RecordCodecBuilder.create(i -> i.group(
            Cost.CODEC.fieldOf("wants").forGetter(VillagerTrade::wants),
            Cost.CODEC.optionalFieldOf("additional_wants").forGetter(VillagerTrade::additionalWants),
            ItemStackTemplate.CODEC.fieldOf("gives").forGetter(VillagerTrade::gives),
            Codec.INT.optionalFieldOf("max_uses", 4).forGetter(VillagerTrade::maxUses),
            Codec.INT.optionalFieldOf("xp", 1).forGetter(VillagerTrade::xp),
            Codec.FLOAT.optionalFieldOf("reputation_discount", 0.0F).forGetter(VillagerTrade::reputationDiscount),
            LootItemFunctions.ROOT_CODEC.listOf().optionalFieldOf("given_item_modifiers", List.of())
                    .forGetter(VillagerTrade::givenItemModifiers)
    ).apply(i, VillagerTrade::new));

    /** An item and how many of it (a fixed or rolled count). */
    public record Cost(Item item, NumberProvider count) {
        public static final Codec<Cost> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(Cost::item),
                NumberProviders.CODEC.optionalFieldOf("count", ConstantValue.exactly(1.0F)).forGetter(Cost::count)
        ).apply(i, Cost::new));

        ItemCost roll(LootContext context) {
            return new ItemCost(item, Math.max(1, count.getInt(context)));
        }
    }

    /** The offer this trade makes for a merchant now (costs rolled, the result passed through the modifiers). */
    public MerchantOffer getOffer(ServerLevel level, Entity trader, RandomSource random) {
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, trader.position())
                .withParameter(LootContextParams.THIS_ENTITY, trader)
                .create(LootContextParamSets.VILLAGER_TRADE);
        LootContext context = new LootContext(params, random, null);
        ItemStack result = gives.create();
        for (LootItemFunction f : givenItemModifiers) {
            result = f.apply(result, context);
        }
        return new MerchantOffer(wants.roll(context), additionalWants.map(c -> c.roll(context)), result, 0, maxUses, xp,
                reputationDiscount, 0);
    }
}
