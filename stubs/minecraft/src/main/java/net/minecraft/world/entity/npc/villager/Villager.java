// Stand-in for Minecraft's Villager: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    private final net.minecraft.world.entity.ai.gossip.GossipContainer gossips = new net.minecraft.world.entity.ai.gossip.GossipContainer();
    private int villagerXp;
    private VillagerData villagerData = new VillagerData(
        net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE), VillagerData.MIN_VILLAGER_LEVEL);

    public VillagerData getVillagerData() {
        return villagerData;
    }

    /** A new profession starts over with no offers. */
    public void setVillagerData(VillagerData data) {
        if (data.profession() != villagerData.profession()) {
            resetOffers();
        }
        this.villagerData = data;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("VillagerData", VillagerData.CODEC, villagerData);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("VillagerData", VillagerData.CODEC).ifPresent(this::setVillagerData);
    }

    public net.minecraft.world.entity.ai.gossip.GossipContainer getGossips() {
        return gossips;
    }

    /** A player who hurts a villager is talked about: minor negative gossip. */
    @Override
    public void setLastHurtByMob(net.minecraft.world.entity.LivingEntity mob) {
        super.setLastHurtByMob(mob);
        if (mob instanceof net.minecraft.world.entity.player.Player && !level().isClientSide()) {
            gossips.add(mob.getUUID(), net.minecraft.world.entity.ai.gossip.GossipType.MINOR_NEGATIVE, 25);
        }
    }

    public void setVillagerXp(int xp) {
        this.villagerXp = xp;
    }

    @Override
    public int getVillagerXp() {
        return villagerXp;
    }

    /** Each trade adds the offer's experience to the villager's. */
    @Override
    protected void rewardTradeXp(net.minecraft.world.item.trading.MerchantOffer offer) {
        villagerXp += offer.getXp();
    }

    /** Villager trades come from trade sets by profession and level; none are built in here. */
    @Override
    protected void updateTrades(net.minecraft.server.level.ServerLevel level) {
    }
}
