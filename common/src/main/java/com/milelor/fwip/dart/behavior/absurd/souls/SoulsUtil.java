package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Small world-facing helpers shared by the soul darts. */
public final class SoulsUtil {
    private SoulsUtil() {
    }

    /**
     * Players never take a soul dart's effect: the hit is shown as blocked and the caller stops.
     * The impact's damage has already landed by then.
     */
    public static boolean playerImmune(DartBehavior dart, DartHit hit) {
        if (!hit.targetIsPlayer()) return false;
        dart.controlBlocked(hit);
        return true;
    }

    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound,
                             SoundSource source, float volume, float pitch) {
        // A null player sends the sound to everyone in range.
        level.playSound(null, at.x, at.y, at.z, sound, source, volume, pitch);
    }

    /** Sends a dart effect about {@code about} to everyone tracking it and to itself. */
    public static void fx(Entity about, Identifier fx, int otherId, Vec3 pos, Vec3 vec, int data) {
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(about,
                new DartFxPayload(fx, about.getId(), otherId, pos, vec, data));
    }

    /**
     * The height of the first collision top at or below {@code from}, searching at most
     * {@code depth} blocks down; NaN when there is none in reach.
     */
    public static double groundBelow(ServerLevel level, Vec3 from, int depth) {
        BlockPos.MutableBlockPos p = BlockPos.containing(from).mutable();
        for (int i = 0; i <= depth; i++) {
            if (p.getY() < level.getMinY()) break;
            BlockState s = level.getBlockState(p);
            VoxelShape shape = s.getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                double top = p.getY() + shape.max(Direction.Axis.Y);
                // A top above the start (starting inside a block) is passed over.
                if (top <= from.y + 1.0E-3) return top;
            }
            p.move(Direction.DOWN);
        }
        return Double.NaN;
    }

    /** A living, present creature: no armor stand, temporary entity or spectator. */
    public static boolean isCreature(Entity e) {
        return e instanceof LivingEntity l && l.isAlive() && !l.isRemoved()
                && !(l instanceof ArmorStand) && !(l instanceof TemporaryEntity) && !l.isSpectator();
    }

    /** The closest entity of {@code type} within {@code range} of {@code from} passing {@code filter}, or null. */
    public static <T extends Entity> @Nullable T nearest(ServerLevel level, Class<T> type, Entity from,
                                                         double range, Predicate<? super T> filter) {
        double r2 = range * range;
        T best = null;
        double bestD = Double.MAX_VALUE;
        for (T e : level.getEntitiesOfClass(type, new AABB(from.position(), from.position()).inflate(range),
                e -> e.distanceToSqr(from) <= r2 && filter.test(e))) {
            double d = e.distanceToSqr(from);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** Into the player's inventory; what does not fit is dropped at the player. */
    public static void give(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (!player.getInventory().add(stack) && !stack.isEmpty()
                && player.level() instanceof ServerLevel level) {
            drop(level, player.position(), stack);
        }
    }

    /** Drops the stack as an item entity at {@code at}. */
    public static void drop(ServerLevel level, Vec3 at, ItemStack stack) {
        if (stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z, stack));
    }
}
