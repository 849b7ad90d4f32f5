package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.behavior.absurd.souls.SoulsUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Small world-facing helpers shared by the meta darts. */
public final class MetaUtil {
    private MetaUtil() {
    }

    /**
     * Players never take a meta dart's effect: the hit is shown as blocked and the caller stops.
     * The impact's damage has already landed by then.
     */
    public static boolean playerImmune(DartBehavior dart, DartHit hit) {
        return SoulsUtil.playerImmune(dart, hit);
    }

    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound,
                             SoundSource source, float volume, float pitch) {
        SoulsUtil.sound(level, at, sound, source, volume, pitch);
    }

    /**
     * The height of the first surface at or below {@code (x, y, z)}: a block's collision top or a
     * fluid's surface, searching at most {@code maxDown} blocks down. NaN when there is none.
     */
    public static double surfaceBelow(ServerLevel level, double x, double y, double z, int maxDown) {
        BlockPos.MutableBlockPos p = BlockPos.containing(x, y, z).mutable();
        for (int i = 0; i <= maxDown; i++) {
            if (p.getY() < level.getMinY()) break;
            BlockState s = level.getBlockState(p);
            FluidState fluid = s.getFluidState();
            if (!fluid.isEmpty()) {
                double top = p.getY() + fluid.getHeight(level, p);
                if (top <= y + 1.0E-3) return top;
            }
            VoxelShape shape = s.getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                double top = p.getY() + shape.max(Direction.Axis.Y);
                // A top above the start (starting inside a block) is passed over.
                if (top <= y + 1.0E-3) return top;
            }
            p.move(Direction.DOWN);
        }
        return Double.NaN;
    }

    /** Into the player's inventory; what does not fit is dropped at the player. */
    public static void give(Player player, ItemStack stack) {
        SoulsUtil.give(player, stack);
    }

    /** Drops the stack as an item entity at {@code at}. */
    public static void drop(ServerLevel level, Vec3 at, ItemStack stack) {
        SoulsUtil.drop(level, at, stack);
    }
}
