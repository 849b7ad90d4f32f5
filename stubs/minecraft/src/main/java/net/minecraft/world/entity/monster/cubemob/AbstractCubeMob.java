// Stand-in for Minecraft's AbstractCubeMob: only what this mod calls.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class AbstractCubeMob extends Mob implements Enemy {
    public AbstractCubeMob(EntityType<? extends AbstractCubeMob> type, Level level) {
        super(type, level);
    }

    private int size = 1;

    public int getSize() {
        return size;
    }

    /**
     * Minecraft also sets max health to the size squared, plus speed and attack damage; this stub
     * only clamps and rescales the box.
     */
    public void setSize(int size, boolean resetHealth) {
        this.size = Math.max(1, Math.min(127, size));
        refreshDimensions();
        if (resetHealth) {
            setHealth(getMaxHealth());
        }
    }

    /** Saved as Minecraft does: the size less one. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Size", size - 1);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        setSize(input.getIntOr("Size", 0) + 1, false);
    }

    @Override
    protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        return super.getDefaultDimensions(pose).scale(size);
    }
}
