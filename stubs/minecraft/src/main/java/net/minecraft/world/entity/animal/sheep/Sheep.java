// Stand-in for Minecraft's Sheep: only what this mod calls.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    /**
     * Plain fields here, not synced to clients; Minecraft keeps wool color and sheared state in
     * one synced byte.
     */
    private boolean sheared;
    private net.minecraft.world.item.DyeColor color = net.minecraft.world.item.DyeColor.WHITE;

    public net.minecraft.world.item.DyeColor getColor() {
        return color;
    }

    public void setColor(net.minecraft.world.item.DyeColor color) {
        this.color = color;
    }

    public boolean isSheared() {
        return sheared;
    }

    public void setSheared(boolean sheared) {
        this.sheared = sheared;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Sheared", sheared);
        output.putByte("Color", (byte) color.ordinal());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        sheared = input.getBooleanOr("Sheared", false);
        color = net.minecraft.world.item.DyeColor.VALUES.get(
                Math.floorMod(input.getByteOr("Color", (byte) 0), net.minecraft.world.item.DyeColor.VALUES.size()));
    }
}
