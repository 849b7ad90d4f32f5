// Stand-in for Minecraft's Frog: only what this mod calls.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Frog extends Animal {
    public Frog(EntityType<? extends Frog> type, Level level) {
        super(type, level);
    }

    /**
     * Plain reference here; Minecraft syncs the tongue target's entity id to clients.
     */
    private net.minecraft.world.entity.Entity tongueTarget;

    public java.util.Optional<net.minecraft.world.entity.Entity> getTongueTarget() {
        return java.util.Optional.ofNullable(tongueTarget);
    }

    public void setTongueTarget(net.minecraft.world.entity.Entity target) {
        this.tongueTarget = target;
    }

    public void eraseTongueTarget() {
        this.tongueTarget = null;
    }
}
