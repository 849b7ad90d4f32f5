// Stand-in for Minecraft's ExplosionCondition: only what this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Without an explosion always passes; in one, passes with chance 1 / radius. */
public final class ExplosionCondition implements LootItemCondition {
    public static final ExplosionCondition INSTANCE = new ExplosionCondition();
    public static final MapCodec<ExplosionCondition> CODEC = MapCodec.unit(INSTANCE);

    private ExplosionCondition() {
    }

    @Override
    public MapCodec<ExplosionCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        Float radius = context.getOptionalParameter(LootContextParams.EXPLOSION_RADIUS);
        return radius == null || context.getRandom().nextFloat() <= 1.0F / radius;
    }
}
