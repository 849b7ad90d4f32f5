// Stand-in for Minecraft's ArmorStand: only what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ArmorStand extends LivingEntity {
    /** A marker has no size: nothing bumps into it or hits it. */
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return marker ? EntityDimensions.fixed(0.0F, 0.0F) : super.getDefaultDimensions(pose);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only invisibility and marker are saved here; Minecraft also saves the stand's pose,
        // arms, base plate and small flags.
        output.putBoolean("Invisible", isInvisible());
        output.putBoolean("Marker", marker);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setInvisible(input.getBooleanOr("Invisible", false));
        marker = input.getBooleanOr("Marker", false);
        refreshDimensions();
    }
}
