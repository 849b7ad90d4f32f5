// Stand-in for Minecraft's FluidState: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

/** A fluid with an amount (8 = full); source or flowing. */
public class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.isIn(tag.location());
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    /**
     * Which way the fluid flows here: toward the horizontal neighbours of the same fluid that stand lower
     * (or that are open), weighted by the height difference; a source with no lower neighbour is still.
     */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        if (isEmpty()) {
            return Vec3.ZERO;
        }
        float own = getHeight(level, pos);
        double fx = 0.0D;
        double fz = 0.0D;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            FluidState other = level.getFluidState(n);
            float diff;
            if (other.getType() == type) {
                diff = own - other.getHeight(level, n);
            } else if (other.isEmpty() && !level.getBlockState(n).isSolid()) {
                diff = own;
            } else {
                continue;
            }
            fx += d.getStepX() * diff;
            fz += d.getStepZ() * diff;
        }
        Vec3 flow = new Vec3(fx, 0.0D, fz);
        return flow.lengthSqr() == 0.0D ? Vec3.ZERO : flow.normalize();
    }

    /** Fluid height in this block: full when the same fluid lies above. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return level.getFluidState(pos.above()).getType() == type && !isEmpty() ? 1.0F : getOwnHeight();
    }
}
