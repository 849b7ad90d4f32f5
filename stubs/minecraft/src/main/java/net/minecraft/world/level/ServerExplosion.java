// Stand-in for Minecraft's ServerExplosion: only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A blast in a server level: breaks the blocks its power overcomes and hurts entities in reach. */
public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator calculator;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;

    public ServerExplosion(ServerLevel level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
            Vec3 center, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.calculator = calculator == null ? new ExplosionDamageCalculator() : calculator;
        this.center = center;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public ServerLevel level() {
        return level;
    }

    @Override
    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public float radius() {
        return radius;
    }

    @Override
    public Entity getDirectSourceEntity() {
        return source;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public boolean isFire() {
        return fire;
    }

    /** Share of an entity's box in open line from the centre: 1 when nothing solid lies between. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        // Always samples 27 points (a 3 by 3 by 3 grid) whatever the box size, unlike Minecraft,
        // where the spacing between sample points shrinks as the box grows.
        AABB box = entity.getBoundingBox();
        int seen = 0;
        int total = 0;
        for (double fx = 0; fx <= 1.0D; fx += 0.5D) {
            for (double fy = 0; fy <= 1.0D; fy += 0.5D) {
                for (double fz = 0; fz <= 1.0D; fz += 0.5D) {
                    Vec3 p = new Vec3(box.minX + (box.maxX - box.minX) * fx, box.minY + (box.maxY - box.minY) * fy,
                            box.minZ + (box.maxZ - box.minZ) * fz);
                    ClipContext c = new ClipContext(p, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity);
                    if (entity.level().clip(c).getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
                        seen++;
                    }
                    total++;
                }
            }
        }
        return (float) seen / total;
    }

    /** The blocks within the radius whose resistance the blast overcomes. */
    public List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> out = new ArrayList<>();
        // Blocks are picked from a plain sphere with no randomness, unlike Minecraft, which casts
        // rays from the centre, each with a random strength that drops at every step.
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos p = c.offset(x, y, z);
                    double d = Math.sqrt(x * x + y * y + z * z);
                    if (d > radius) {
                        continue;
                    }
                    BlockState s = level.getBlockState(p);
                    float power = (float) (radius * 1.3D - d * 0.75D);
                    Optional<Float> res = calculator.getBlockExplosionResistance(this, level, p, s, level.getFluidState(p));
                    if (res.isPresent()) {
                        power -= (res.get() + 0.3F) * 0.3F;
                    }
                    if (power > 0 && !s.isAir() && calculator.shouldBlockExplode(this, level, p, s, power)) {
                        out.add(p);
                    }
                }
            }
        }
        return out;
    }

    /** Hurts and pushes the entities within twice the radius, by how much of them the blast sees. */
    private void hurtEntities() {
        float diameter = radius * 2.0F;
        AABB box = new AABB(center.x - diameter - 1, center.y - diameter - 1, center.z - diameter - 1,
                center.x + diameter + 1, center.y + diameter + 1, center.z + diameter + 1);
        for (Entity e : level.getEntities(source, box)) {
            if (e.ignoreExplosion(this)) {
                continue;
            }
            double dist = Math.sqrt(e.distanceToSqr(center)) / diameter;
            if (dist > 1.0D) {
                continue;
            }
            Vec3 away = new Vec3(e.getX() - center.x, e.getEyeY() - center.y, e.getZ() - center.z);
            if (away.length() == 0.0D) {
                continue;
            }
            float seen = getSeenPercent(center, e);
            if (calculator.shouldDamageEntity(this, e) && damageSource != null) {
                e.hurtServer(level, damageSource, calculator.getEntityDamageAmount(this, e, seen));
            }
            // Knockback is not lowered by a living entity's explosion knockback resistance here,
            // unlike Minecraft.
            double push = (1.0D - dist) * seen * calculator.getKnockbackMultiplier(e);
            e.push(away.normalize().scale(push));
            // A player's client is told the blast's push.
            if (e instanceof net.minecraft.world.entity.player.Player) e.syncVelocity = true;
        }
    }

    /** Hurts entities, breaks the blocks (unless blocks are kept) and lights fires when asked to. */
    public void explode() {
        hurtEntities();
        if (blockInteraction != BlockInteraction.KEEP) {
            for (BlockPos p : calculateExplodedPositions()) {
                level.getBlockState(p).onExplosionHit(level, p, this, (stack, at) -> net.minecraft.world.level.block.Block.popResource(level, at, stack));
            }
        }
        if (fire) {
            for (BlockPos p : calculateExplodedPositions()) {
                // Fire can go on any air spot picked, with no check that the block below is solid,
                // unlike Minecraft.
                if (level.getBlockState(p).isAir() && level.random.nextInt(3) == 0) {
                    level.setBlock(p, Blocks.FIRE.defaultBlockState(), 3);
                }
            }
        }
        level.levelEvent(-1, BlockPos.containing(center), (int) radius);
    }
}
