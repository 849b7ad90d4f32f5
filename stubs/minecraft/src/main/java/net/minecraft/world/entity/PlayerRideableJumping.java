// Stand-in for Minecraft's PlayerRideableJumping: only what this mod calls.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    void onPlayerJump(int jumpAmount);

    boolean canJump();

    void handleStartJump(int jumpScale);

    void handleStopJump();

    /** How much of a full leap a charged jump gives: grows with the charge, full at 90. */
    default float getPlayerJumpPendingScale(int jumpAmount) {
        return jumpAmount >= 90 ? 1.0F : 0.4F + 0.4F * jumpAmount / 90.0F;
    }
}
