// Stand-in for Minecraft's Explosion: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A blast: where, how strong, who caused it and what it does to blocks. */
public interface Explosion {
    BlockInteraction getBlockInteraction();

    Vec3 center();

    float radius();

    Entity getDirectSourceEntity();

    /** Who is to blame: the living direct source, or the owner of a projectile or TNT that was. */
    default LivingEntity getIndirectSourceEntity() {
        Entity e = getDirectSourceEntity();
        if (e instanceof LivingEntity living) {
            return living;
        }
        if (e instanceof net.minecraft.world.entity.projectile.Projectile p && p.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
