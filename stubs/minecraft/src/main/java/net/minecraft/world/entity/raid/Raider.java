// Stand-in for Minecraft's Raider: only what this mod calls.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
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

    /** A captain leads a patrol or raid. */
    public boolean isCaptain() {
        return patrolLeader;
    }

    public Raid getCurrentRaid() {
        return raid;
    }

    public void setCurrentRaid(Raid raid) {
        this.raid = raid;
    }
}
