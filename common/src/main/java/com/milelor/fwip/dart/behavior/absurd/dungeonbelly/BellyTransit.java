package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.Fwip;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Moves players and other entities into and out of a belly.
 *
 * <ul>
 *   <li><b>Enter</b> ({@link #enterPlayer}, {@link #carryIn}): into the belly level, through the entry frame.</li>
 *   <li><b>Exit</b> ({@link #exitPlayer}, {@link #carryOut}): back out onto the host level, falling back to the
 *       safe spot when the destination does not fit.</li>
 *   <li><b>Spit</b> ({@link #spitPlayer}): straight to the safe spot, pushed away along the safe yaw.</li>
 * </ul>
 *
 * <p>Every player move is preceded by {@link BellyViewSync#transit}, which tells the client about it.
 */
final class BellyTransit {

    private BellyTransit() {
    }

    /**
     * Turns the player's spot in the mouth into a spot inside the entry frame, then hands over to
     * move.
     */
    static boolean enterPlayer(final ServerPlayer player, final BellyDungeon dungeon,
                               final BellyFrame mouth, final ServerLevel level) {
        final BellyFrame gate = dungeon.entryFrame();
        // Where in the mouth the player went in; they land at the mirrored spot of the entry frame.
        final Vec3 local = mouth.toLocal(player.position());
        // Keeps the player's half-width plus 0.05 inside the frame; max(0) stops a narrow frame
        // from giving inverted clamp bounds. Example: halfW 1.5, width 0.6 gives 1.15.
        final double farX = Math.max(0D, gate.halfW() - player.getBbWidth() / 2 - 0.05D);
        final double x = Mth.clamp(local.x, -farX, farX);
        // Clamp the height to the entry opening.
        final double y = Mth.clamp(local.y, -gate.halfH(), gate.halfH() - 0.2D);
        // x is negated because the player comes out through the gate facing the other way; z puts
        // the body just in front of the gate plane.
        final Vec3 destination = gate.fromLocal(-x, y, 0.25D + player.getBbWidth() / 2);
        // Keep at least a small inward speed through the entry frame.
        final Vec3 motion = inward(mouth.mapDir(player.getKnownMovement(), gate), gate.normal(), 0.08D);
        // A delta, not an absolute yaw, because move applies rotation relative to the current one.
        final float yaw = mouth.yawDelta(gate);
        // Eye position at the destination, for the client view.
        final Vec3 eye = destination.add(0, player.getEyeHeight(), 0);
        // The client is told before the teleport happens.
        BellyViewSync.transit(player, ENTER, dungeon, eye, yaw);
        return move(player, level, destination, motion, yaw);
    }

    static boolean exitPlayer(final ServerPlayer player, final BellyDungeon dungeon) {
        final BellyFrame inside = dungeon.exitFrame();
        final BellyFrame outside = dungeon.feetFrame();
        final Vec3 local = inside.toLocal(player.position());
        // Tighter side margin than on entry, and the height cap below sits 0.5 under the top.
        final double farX = Math.max(0D, inside.halfW() - player.getBbWidth() / 2 - 0.02D);
        final double x = Mth.clamp(local.x, -farX, farX);
        final double y = Mth.clamp(local.y, -inside.halfH(), inside.halfH() - 0.5D);
        Vec3 destination = outside.fromLocal(-x, y, 0.2D);
        // A blocked spot or one outside the world border falls back to the safe spot.
        if (!fits(dungeon.hostLevel, EntityTypes.PLAYER, destination)) {
            destination = dungeon.safeSpot;
        }
        // Keep the motion from pointing back into the opening.
        final Vec3 motion = inward(inside.mapDir(player.getKnownMovement(), outside), outside.normal(), 0);
        final float yaw = inside.yawDelta(outside);
        final Vec3 eye = destination.add(0, player.getEyeHeight(), 0);
        BellyViewSync.transit(player, EXIT, dungeon, eye, yaw);
        return move(player, dungeon.hostLevel, destination, motion, yaw);
    }

    static boolean spitPlayer(final ServerPlayer player, final BellyDungeon dungeon) {
        // Horizontal unit vector for safeYaw in the game's yaw convention, where 0 faces +Z.
        // Example: safeYaw 90 gives (-1, 0, 0).
        final Vec3 out = new Vec3(-Math.sin(Math.toRadians(dungeon.safeYaw)), 0,
                Math.cos(Math.toRadians(dungeon.safeYaw)));
        // Relative delta, wrapped to [-180, 180), that leaves the player facing safeYaw.
        final float yaw = Mth.wrapDegrees(dungeon.safeYaw - player.getYRot());
        final Vec3 eye = dungeon.safeSpot.add(0, player.getEyeHeight(), 0);
        BellyViewSync.transit(player, SPIT, dungeon, eye, yaw);
        // Pushes 0.3 outward and 0.25 upward.
        return move(player, dungeon.hostLevel, dungeon.safeSpot, out.scale(0.3D).add(0, 0.25D, 0), yaw);
    }

    static void returnPlayer(final ServerPlayer player, final BellyData.@Nullable ReturnPoint stored) {
        // Without a stored point or its level, fall back to the respawn position.
        final ServerLevel level = stored == null ? null
                : player.level().getServer().getLevel(stored.level());
        if (level == null || stored == null) {
            final TeleportTransition t = player.findRespawnPositionAndUseSpawnBlock(false,
                    TeleportTransition.DO_NOTHING);
            player.teleport(t);
            return;
        }
        // Absolute rotation and zero motion; the current pitch is kept.
        player.teleport(new TeleportTransition(level, stored.pos(), Vec3.ZERO,
                stored.yaw(), player.getXRot(), TeleportTransition.DO_NOTHING));
    }

    private static boolean move(final ServerPlayer player, final ServerLevel level, final Vec3 destination,
                                final Vec3 motion, final float yaw) {
        // A riding player is dismounted first, so the teleport moves the player and not the
        // vehicle.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        // Yaw is applied as a delta to the current rotation; pitch is left as it is.
        final Set<Relative> relative = EnumSet.of(Relative.Y_ROT, Relative.X_ROT);
        final Entity moved = player.teleport(new TeleportTransition(level, destination, motion, yaw,
                0.0F, relative, TeleportTransition.DO_NOTHING));
        if (moved == null) {
            // The move was refused; the player stays where they are.
            Fwip.LOGGER.debug("Fwip: Dungeon Belly could not move {} to {}",
                    player.getName().getString(), level.dimension().identifier());
            return false;
        } else {
            // Motion is set again on the entity returned by teleport, and fall distance is cleared
            // so the move causes no fall damage.
            moved.setDeltaMovement(motion);
            moved.resetFallDistance();
            return true;
        }
    }

    static @Nullable Entity carryIn(final Entity entity, final BellyDungeon dungeon, final ServerLevel level) {
        // The template's arrival point is an offset from the dungeon origin's lower corner.
        final Vec3 at = Vec3.atLowerCornerOf(dungeon.origin).add(dungeon.template.arrival);
        final Vec3 motion = new Vec3(dungeon.template.entryFacing.getStepX(), 0,
                dungeon.template.entryFacing.getStepZ());
        final Entity moved = entity.teleport(new TeleportTransition(level, at, motion.scale(0.05D),
                entity.getYRot() + 180.0F, entity.getXRot(), TeleportTransition.DO_NOTHING));
        if (moved != null) {
            moved.resetFallDistance();
        }
        return moved;
    }

    static @Nullable Entity carryOut(final Entity entity, final BellyDungeon dungeon) {
        final Vec3 out = new Vec3(-Math.sin(Math.toRadians(dungeon.safeYaw)), 0,
                Math.cos(Math.toRadians(dungeon.safeYaw)));
        // Placed 0.1 above the safe spot and pushed away from the host.
        final Entity moved = entity.teleport(new TeleportTransition(dungeon.hostLevel,
                dungeon.safeSpot.add(0, 0.1D, 0), out.scale(0.2D).add(0, 0.15D, 0), dungeon.safeYaw,
                entity.getXRot(), TeleportTransition.DO_NOTHING));
        if (moved != null) {
            moved.resetFallDistance();
        }
        return moved;
    }

    /** Whatever the boundary crossing did to your component, you go in heading at least this far inward. */
    private static Vec3 inward(final Vec3 motion, final Vec3 normal, final double minimum) {
        final double d = motion.dot(normal);
        // Tops up only the shortfall along the normal. Example with a unit normal: d 0.02 and
        // minimum 0.08 adds normal * 0.06.
        return d >= minimum ? motion : motion.add(normal.scale(minimum - d));
    }

    /** Spit position: outside the host's hitbox, above the ground where the outer body is standing. */
    static void updateSafeSpot(final BellyDungeon dungeon, final LivingEntity host) {
        final ServerLevel level = dungeon.hostLevel;
        final float body = host.yBodyRot;
        final double r = host.getBbWidth() / 2 + 0.8D;
        // Start along the body's facing and fan out to either side in 22.5 degree steps.
        for (int i = 0; i < 16; i++) {
            // k runs 0, 1, -1, 2, -2 ... 8, so 16 directions cover the whole circle, nearest to
            // the body's facing first.
            final int k = (i + 1) / 2 * ((i & 1) == 1 ? 1 : -1);
            final float yaw = body + k * 22.5F;
            final double dx = -Math.sin(Math.toRadians(yaw));
            final double dz = Math.cos(Math.toRadians(yaw));
            final double x = host.getX() + dx * r;
            final double z = host.getZ() + dz * r;
            // From one block above the host down to three below, the higher floors are tried
            // first.
            for (int dy = 1; dy >= -3; dy--) {
                final BlockPos feet = BlockPos.containing(x, host.getY() + dy, z);
                final Double top = standY(level, feet);
                if (top == null) {
                    continue;
                }
                final Vec3 spot = new Vec3(x, top, z);
                if (fits(level, EntityTypes.PLAYER, spot) && !hazard(level, feet)) {
                    dungeon.safeSpot = spot;
                    dungeon.safeYaw = yaw;
                    return;
                }
            }
        }
        // When no direction works, the player is spat out at the host's own position.
        dungeon.safeSpot = host.position();
        dungeon.safeYaw = body;
    }

    /** Top of the collision shape below {@code feet} if it is no more than half a block above {@code feet},
     * else null. */
    private static @Nullable Double standY(final ServerLevel level, final BlockPos feet) {
        final BlockPos below = feet.below();
        final BlockState floor = level.getBlockState(below);
        final VoxelShape shape = floor.getCollisionShape(level, below);
        if (shape.isEmpty()) {
            return null;
        }
        final double top = below.getY() + shape.max(Direction.Axis.Y);
        // A floor that sticks up to half a block into the feet block still counts, as a slab or
        // fence does; anything taller does not.
        return top > feet.getY() + 0.5D ? null : top;
    }

    private static boolean hazard(final ServerLevel level, final BlockPos feet) {
        // Checks the feet block and the block above it.
        for (int i = 0; i < 2; i++) {
            final BlockPos p = feet.above(i);
            final BlockState s = level.getBlockState(p);
            if (s.is(BlockTags.FIRE) || level.getFluidState(p).is(FluidTags.LAVA)
                    || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.CACTUS)
                    || s.is(Blocks.MAGMA_BLOCK)) {
                return true;
            }
        }
        // Magma is hazardous underfoot as well as at body height.
        return level.getBlockState(feet.below()).is(Blocks.MAGMA_BLOCK);
    }

    /** Whether an entity of {@code type} fits at {@code feet} without collision and inside the world border. */
    static boolean fits(final ServerLevel level, final EntityType<?> type, final Vec3 feet) {
        // Shrunk slightly so that just touching a surface does not count as a collision.
        final AABB box = type.getDimensions().makeBoundingBox(feet).deflate(1.0E-4D);
        return level.noCollision(box) && level.getWorldBorder().isWithinBounds(feet);
    }

    /**
     * Transit kinds passed to BellyViewSync.transit.
     */
    static final byte ENTER = 0;
    static final byte EXIT = 1;
    static final byte SPIT = 2;

}
