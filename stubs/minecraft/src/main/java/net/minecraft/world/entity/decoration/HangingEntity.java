// Stand-in for Minecraft's HangingEntity: only what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Something hung on a block's face: it sits in the block {@link #getPos()} in front of that face, facing away from
 * it, as a thin plate flush with the face.
 */
public class HangingEntity extends BlockAttachedEntity {
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    /** Still hanging while the block behind it, the one it is attached to, is solid. */
    public boolean survives() {
        return pos == null || level().getBlockState(pos.relative(direction.getOpposite())).isSolid();
    }

    public void dropItem(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity breaker) {
    }

    /** Any position given names the block it hangs in: it settles against that block's back face. */
    @Override
    public void setPos(double x, double y, double z) {
        if (direction == null) {
            super.setPos(x, y, z);
            return;
        }
        pos = BlockPos.containing(x, y, z);
        // Its middle is 1/32 from the face it hangs on.
        double off = 0.46875;
        super.setPos(pos.getX() + 0.5 - direction.getStepX() * off, pos.getY() + 0.5 - direction.getStepY() * off,
                pos.getZ() + 0.5 - direction.getStepZ() * off);
    }

    /** A plate 12/16 square and 1/16 thick around its middle. */
    @Override
    protected AABB makeBoundingBox(Vec3 at) {
        if (direction == null) {
            return super.makeBoundingBox(at);
        }
        double dx = direction.getAxis() == Direction.Axis.X ? 0.03125 : 0.375;
        double dy = direction.getAxis() == Direction.Axis.Y ? 0.03125 : 0.375;
        double dz = direction.getAxis() == Direction.Axis.Z ? 0.03125 : 0.375;
        return new AABB(at.x - dx, at.y - dy, at.z - dz, at.x + dx, at.y + dy, at.z + dz);
    }

    /** Turning it turns the way it faces (on a wall). */
    @Override
    public float rotate(Rotation rotation) {
        if (direction.getAxis() != Direction.Axis.Y) {
            direction = rotation.rotate(direction);
            if (pos != null) {
                setPos(pos.getX(), pos.getY(), pos.getZ());
            }
        }
        return super.rotate(rotation);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putByte("Facing", (byte) direction.get3DDataValue());
        if (pos != null) {
            output.store("block_pos", BlockPos.CODEC, pos);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        direction = Direction.from3DDataValue(input.getByteOr("Facing", (byte) Direction.SOUTH.get3DDataValue()));
        input.read("block_pos", BlockPos.CODEC).ifPresent(p -> setPos(p.getX(), p.getY(), p.getZ()));
    }
}
