// Stand-in for Minecraft's OwnableEntity: only what this mod calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();

    LivingEntity getOwner();
}
