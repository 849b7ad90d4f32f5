// Stand-in for Minecraft's PartPose: only what this mod calls.
package net.minecraft.client.model.geom;

/** A part's offset, rotation and scale. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale,
        float zScale) {
    public static final PartPose ZERO = offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    public static PartPose offset(float x, float y, float z) {
        return offsetAndRotation(x, y, z, 0.0F, 0.0F, 0.0F);
    }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot, 1.0F, 1.0F, 1.0F);
    }
}
