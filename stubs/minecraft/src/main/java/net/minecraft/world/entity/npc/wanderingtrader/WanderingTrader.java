// Stand-in for Minecraft's WanderingTrader: only what this mod calls.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    /** The trader's wares come from its trade set; none are built in here. */
    @Override
    protected void updateTrades(net.minecraft.server.level.ServerLevel level) {
    }
}
