// Stand-in for Minecraft's Raider: only what this mod calls.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Raider extends Monster {
    public Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    private boolean patrolLeader;
    private Raid raid;

    public void setPatrolLeader(boolean leader) {
        this.patrolLeader = leader;
    }

    /** A captain wears the ominous banner. */
    public boolean isCaptain() {
        // Compares only item and custom name; Minecraft matches the whole stack against the
        // ominous banner instance.
        ItemStack head = getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD);
        return head.is(net.minecraft.world.item.Items.WHITE_BANNER)
            && java.util.Objects.equals(head.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME),
                Raid.getOminousBannerInstance(null).get(net.minecraft.core.component.DataComponents.CUSTOM_NAME));
    }

    public Raid getCurrentRaid() {
        return raid;
    }

    public void setCurrentRaid(Raid raid) {
        this.raid = raid;
    }
}
