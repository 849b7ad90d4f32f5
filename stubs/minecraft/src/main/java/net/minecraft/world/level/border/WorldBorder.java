// Stand-in for Minecraft's WorldBorder: only what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A square border around a centre. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    public boolean isWithinBounds(double x, double z) {
        return Math.abs(x - centerX) <= size / 2 && Math.abs(z - centerZ) <= size / 2;
    }

    /** The point moved inside the border (x and z clamped; y unchanged). */
    public Vec3 clampVec3ToBound(double x, double y, double z) {
        double half = size / 2;
        return new Vec3(Math.clamp(x, centerX - half, centerX + half - 1.0E-5D), y,
                Math.clamp(z, centerZ - half, centerZ + half - 1.0E-5D));
    }

    public boolean isWithinBounds(Vec3 pos) {
        return isWithinBounds(pos.x, pos.z);
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5D, pos.getZ() + 0.5D);
    }
}
