// Stand-in for Minecraft's Projectile: only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Projectile extends Entity implements TraceableEntity {
    private EntityReference<Entity> owner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = EntityReference.of(owner);
    }

    @Override
    public Entity getOwner() {
        return owner == null ? null : owner.getEntity(level(), Entity.class);
    }

    public boolean ownedBy(Entity e) {
        return owner != null && owner.matches(e);
    }

    /** Sets the velocity toward (x, y, z), normalised and scaled by velocity, with the given spread. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize().add(spread(inaccuracy), spread(inaccuracy), spread(inaccuracy)).scale(velocity);
        setDeltaMovement(dir);
        double h = dir.horizontalDistance();
        setYRot((float) Math.toDegrees(Math.atan2(dir.x, dir.z)));
        setXRot((float) Math.toDegrees(Math.atan2(dir.y, h)));
        yRotO = getYRot();
        xRotO = getXRot();
        hasBeenShot = true;
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        double f = -Math.sin(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        double g = -Math.sin(Math.toRadians(xRot + zOffset));
        double h = Math.cos(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        shoot(f, g, h, velocity, inaccuracy);
        Vec3 m = shooter.getKnownMovement();
        setDeltaMovement(getDeltaMovement().add(m.x, shooter.onGround() ? 0.0 : m.y, m.z));
    }

    private double spread(float inaccuracy) {
        // The spread is uniform in this stub; Minecraft draws it from a triangular distribution
        // centred on zero, so small deviations are likelier.
        return (random.nextFloat() * 2.0 - 1.0) * 0.0172275 * inaccuracy;
    }

    /** Turns the projectile by the deflection; the deflector may take it over. */
    public boolean deflect(ProjectileDeflection deflection, Entity deflector, EntityReference<Entity> newOwner, boolean byAttack, double speedFactor) {
        deflection.deflect(this, deflector, random);
        setDeltaMovement(getDeltaMovement().scale(speedFactor));
        if (newOwner != null) {
            this.owner = newOwner;
        }
        needsSync = true;
        return true;
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) {
            return false;
        }
        Entity o = getOwner();
        return o == null || leftOwner || !o.isPassengerOfSameVehicle(target);
    }

    /** The nearest entity whose box the segment from -> to passes through, among those canHitEntity allows. */
    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        AABB sweep = getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0);
        EntityHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : level().getEntities(this, sweep, this::canHitEntity)) {
            AABB box = e.getBoundingBox().inflate(0.3);
            var hit = box.clip(from, to);
            if (hit.isPresent()) {
                double d = from.distanceToSqr(hit.get());
                if (d < bestDist) {
                    bestDist = d;
                    best = new EntityHitResult(e, hit.get());
                }
            }
        }
        return best;
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult ehr) {
            onHitEntity(ehr);
        } else if (result instanceof BlockHitResult bhr) {
            onHitBlock(bhr);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }

    public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    @Override
    public void tick() {
        if (!leftOwner) {
            Entity o = getOwner();
            // Only the owner's own box counts here; Minecraft waits until the projectile clears
            // every entity sharing the owner's root vehicle.
            leftOwner = o == null || !o.getBoundingBox().inflate(1.0).intersects(getBoundingBox());
        }
        super.tick();
    }

    /** Moves by the velocity; the first entity or non-air block on the way is hit. */
    protected void moveAndHit() {
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new net.minecraft.world.level.ClipContext(from, to,
            net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        EntityHitResult ehr = findHitEntity(from, to);
        if (ehr != null) {
            hit = ehr;
        }
        setPos(to);
        if (hit.getType() != HitResult.Type.MISS && !isRemoved()) {
            onHit(hit);
        }
    }
}
