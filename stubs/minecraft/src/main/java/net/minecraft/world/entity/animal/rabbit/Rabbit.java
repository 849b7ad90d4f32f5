// Stand-in for Minecraft's Rabbit: only what this mod calls.
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    /**
     * Neither saved nor synced here; Minecraft keeps the variant in saved entity data.
     */
    private Variant variant = Variant.BROWN;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    @Override
    protected <T> boolean applyImplicitComponent(net.minecraft.core.component.DataComponentType<T> type, T value) {
        if (type == net.minecraft.core.component.DataComponents.RABBIT_VARIANT) {
            setVariant((Variant) value);
            return true;
        }
        return super.applyImplicitComponent(type, value);
    }

    public enum Variant {
        BROWN,
        WHITE,
        BLACK,
        WHITE_SPLOTCHED,
        GOLD,
        SALT,
        EVIL
    }
}
