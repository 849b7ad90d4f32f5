// Stand-in for Minecraft's Animal: only what this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Animal extends AgeableMob {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean isFood(net.minecraft.world.item.ItemStack stack) {
        return false;
    }

    /** Two animals of the same class may breed. */
    public boolean canMate(Animal partner) {
        return partner != this && partner.getClass() == getClass();
    }
}
