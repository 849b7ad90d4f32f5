// Stand-in for Minecraft's InteractionHand: only what this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.HumanoidArm;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;

    /** The arm holding this hand's item, given which arm is the main one. */
    public HumanoidArm asArm(HumanoidArm mainArm) {
        return this == MAIN_HAND ? mainArm : mainArm.getOpposite();
    }
}
