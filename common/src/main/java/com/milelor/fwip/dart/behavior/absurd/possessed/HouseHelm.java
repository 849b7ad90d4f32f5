/*
 * Drives a possessed house from the single player riding it. Each tick travel() reads that
 * player's last client input, but only once the grip delay after mounting has passed; it eases the
 * turn rate, forward speed and strafe toward their targets with approach(), then moves the house
 * under vanilla-like gravity. mount() admits only the tamed owner, records where and when they
 * boarded in the entity's synced data, and resets the control state; onDismount() closes the mouth
 * and clears the visual. controls() stamps the suck and orbit-camera keys with a tick, and their
 * getters let them lapse without fresh reports. A jump is a key-press edge, then a crouch delay,
 * then a launch, ending in land().
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The house's helm: the driver, the turn, the jump, riding gates, the
 * wheel visuals, control intake, and ejection.
 */
public final class HouseHelm {
    /**
     * mount() stores the house's entity id plus one under this key, and onDismount() clears it.
     */
    public static final String VIS_HELMSMAN = "fwip:house_helmsman";

    private final PossessedBuildingEntity house;

    private boolean thirdPerson;
    private boolean suckHeld;
    /**
     * Starts far in the past, so the expiry windows in suckHeld() and thirdPerson() read as lapsed
     * until the first report arrives.
     */
    private int controlsTick = -1 << 30;

    private float speed;      // blocks/tick along the mouth
    private float strafe;     // blocks/tick: orbit mode only; '+' is left
    private float yawRate;    // deg/tick

    // MC-style jump edge detector.
    private boolean lastJump;
    private boolean airborne;
    private boolean launchNow;   // crouch-anticipation expired this tick
    private int jumpCooldown;

    private int strainTicks;     // blocked-turn streak
    private int refuseTicks;     // shallow-water refusal cadence
    private int creakAt;         // wheel creak schedule (rate-scaled)

    HouseHelm(PossessedBuildingEntity house) { this.house = house; }

    private static PossessedBuildingDart cfg() {
        return PossessedBuildingDart.cfg();
    }

    public @Nullable Player helmsman() {
        // Returns the first Player among the passengers and skips any other entity riding along.
        for (Entity e : house.getPassengers())
            if (e instanceof Player p) return p;
        return null;
    }

    public boolean isHelmsman(Player p) {
        return p.getVehicle() == house && helmsman() == p;
    }

    /** Riding AND past the grip window: only then do the player's controls drive. */
    public boolean gripping() {
        // For example, with helmMountTicks at 10 and a mount at tick 100, input starts to drive at
        // tick 110.
        return helmsman() != null && house.now() - house.mountTick() >= cfg().helmMountTicks();
    }

    /** A mounted OR moving house is being driven. */
    public boolean isDriven() {
        // The small thresholds let residual rates left over from damping count as stopped.
        return helmsman() != null || Math.abs(speed) > 0.005f || Math.abs(strafe) > 0.005f
                || Math.abs(yawRate) > 0.05f || airborne;
    }

    // ---- riding (owner-only seat) ----

    public boolean mount(ServerPlayer p) {
        // These refusals return false silently; only the ownership refusal below tells the player
        // why.
        if (!house.wheelReady() || house.phase() != PossessedBuildingEntity.Phase.STANDING
                || !house.isAlive()) return false;
        if (!house.isTame() || !house.isOwnedBy(p)) {
            p.sendOverlayMessage(Component.translatable("fwip.possessed_building.helm.not_yours"));
            return false;
        }
        Player at = helmsman();
        // The seat is single: this returns true only when p is already the helmsman, and skips the
        // mount setup.
        if (at != null) return at == p;
        if (p.isPassenger()) p.stopRiding();
        // The boarding spot is kept in building-local coordinates rather than world coordinates.
        Vec3 from = house.worldToLocal(p.position());
        house.getEntityData().set(PossessedBuildingEntity.DATA_MOUNT_FROM,
                new Vector3f((float) from.x, (float) from.y, (float) from.z));
        // gripping() measures the grip window from this tick.
        house.getEntityData().set(PossessedBuildingEntity.DATA_MOUNT_TICK, house.now());
        if (!p.startRiding(house, true, true)) return false;
        DartDataManager.setVisual(p, VIS_HELMSMAN, house.getId() + 1);
        thirdPerson = false;   // reset the control state
        suckHeld = false;      // explicitly every mount
        yawRate = 0;
        strafe = 0;
        speed = 0;
        lastJump = true;       // HELD at mount: a held jump key never fires until released
        Vec3 hub = house.helmWorld(HelmSpot.HUB_AHEAD, HelmSpot.HUB_UP, 0);
        house.level().playSound(null, hub.x, hub.y, hub.z,
                PossessedSounds.WHEEL_GRIP.get(), SoundSource.NEUTRAL, 0.9f, 1f);
        return true;
    }

    void onDismount(Player p) {
        suckHeld = false;
        thirdPerson = false;
        // Dismounting always closes the mouth, even if the suck key was still reported held.
        house.setSucking(false);
        DartDataManager.clearVisual(p, VIS_HELMSMAN);
        Vec3 hub = house.helmWorld(HelmSpot.HUB_AHEAD, HelmSpot.HUB_UP, 0);
        house.level().playSound(null, hub.x, hub.y, hub.z,
                PossessedSounds.WHEEL_RELEASE.get(), SoundSource.NEUTRAL, 0.8f, 1f);
    }

    /** Yank out the current helmsman, if any. */
    void ejectHelmsman() {
        Player p = helmsman();
        if (p != null) p.stopRiding();
    }

    // ---- control intake ----

    void controls(ServerPlayer p, boolean suck, boolean third) {
        // Reports from anyone but the current helmsman are ignored.
        if (!isHelmsman(p)) return;
        suckHeld = suck;
        thirdPerson = third;
        controlsTick = house.now();
    }

    /** The mouth opens only for a present helmsman's recently reported key. */
    public boolean suckHeld() {
        // The key lapses 40 ticks after the last report, so a client that stops reporting cannot
        // hold the mouth open.
        return suckHeld && helmsman() != null && house.now() - controlsTick < 40;
    }

    public boolean thirdPerson() {
        return thirdPerson && helmsman() != null && house.now() - controlsTick < 200;
    }

    // ---- the driver ----

    private static Input input(Player p) {
        // Any player that is not a ServerPlayer yields empty input, so nothing drives.
        return p instanceof ServerPlayer sp ? sp.getLastClientInput() : Input.EMPTY;
    }

    /** One tick of driving: turning, translation, jump and gravity. */
    void travel() {
        PossessedBuildingDart c = cfg();
        Player p = helmsman();
        boolean grip = gripping();
        // Without a helmsman, or inside the grip window, input is empty, so all targets are zero
        // and the motion brakes; gravity still runs below.
        Input in = p != null && grip ? input(p) : Input.EMPTY;
        boolean third = thirdPerson();

        float fwd = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
        float side = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);    // vanilla: positive = left

        // ---- wheel: left/right steer; orbit mode steers toward the camera
        // yaw instead; released, the rate damps to 0. ----
        float maxTurn = c.helmTurnRate();
        float target;
        // In orbit mode the target rate is 30% of the gap between camera and heading, clamped. For
        // example, a 50 degree gap asks for 15 deg/tick if helmTurnRate allows it.
        if (p != null && grip && third) {
            float diff = Mth.wrapDegrees(p.getYRot() - house.heading());
            target = Mth.clamp(diff * 0.3f, -maxTurn, maxTurn);
        } else target = -side * maxTurn;
        yawRate = approach(yawRate, target, c.helmTurnAccel());

        if (Math.abs(yawRate) > 0.001f) {
            float next = house.bodyYaw() + yawRate;
            // If the turn does not fit, yawRate is zeroed, so the turn builds up again from zero
            // on the next tick.
            if (house.turnFits(next)) {
                house.setBodyYaw(next);
                strainTicks = 0;
            } else {
                strainTicks++;
                // The strain sound plays on the first blocked tick and then on every twelfth:
                // ticks 1, 12, 24 and so on.
                if (strainTicks == 1 || strainTicks % 12 == 0) {
                    Vec3 hub = house.helmWorld(HelmSpot.HUB_AHEAD, HelmSpot.HUB_UP, 0);
                    house.level().playSound(null, hub.x, hub.y, hub.z,
                            PossessedSounds.WHEEL_STRAIN.get(), SoundSource.NEUTRAL, 0.8f,
                            0.9f + FwipRandom.get((ServerLevel) house.level()).nextFloat() * 0.2f);
                }
                yawRate = 0;
            }
        }
        // Locked wheel: while the turn is blocked and still wanted, the
        // wheel animation holds still.
        float spin = yawRate * c.helmWheelGear();
        if (strainTicks > 0 && Math.abs(target) > 0.001f) spin = 0f;
        house.getEntityData().set(PossessedBuildingEntity.DATA_WHEEL_SPIN, spin);
        if (Math.abs(spin) > 0.5f && house.now() >= creakAt) {
            // Creaks are spaced 40/|spin| ticks apart, but never closer than 6. A spin of 2 gives
            // 20 ticks; a spin of 10 gives 4, raised to 6.
            creakAt = house.now() + Math.max(6, Math.round(40f / Math.max(1f, Math.abs(spin))));
            Vec3 hub = house.helmWorld(HelmSpot.HUB_AHEAD, HelmSpot.HUB_UP, 0);
            house.level().playSound(null, hub.x, hub.y, hub.z,
                    PossessedSounds.WHEEL_CREAK.get(), SoundSource.NEUTRAL,
                    0.35f + Math.abs(spin) * 0.04f, 0.8f + Math.abs(spin) * 0.05f);
        }

        // ---- translation: top speed follows the movement speed attribute,
        // rescaled by the configured base speed. ----
        double attr = house.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // A near-zero configured speed would divide by almost nothing, so the raw attribute is
        // used. For example, attr 0.3 with speed 0.25 gives base 1.2.
        double base = c.speed() <= 1.0e-6 ? attr : attr / c.speed();
        float top = (float) (c.helmSpeed() * base);
        // Reverse top speed is the forward top speed scaled by helmReverse.
        float wantSpeed = fwd > 0 ? top : fwd < 0 ? -top * c.helmReverse() : 0f;
        // The speed uses helmAccel while a key is held and helmBrake once it is released.
        speed = approach(speed, wantSpeed, fwd != 0 ? c.helmAccel() : c.helmBrake());
        // Strafing exists only in orbit mode; otherwise the side keys steer the wheel instead.
        float wantStrafe = third && p != null && grip ? side * top * c.helmStrafe() : 0f;
        strafe = approach(strafe, wantStrafe, side != 0 ? c.helmAccel() : c.helmBrake());

        Vec3 f = house.mouthDir();
        // With the mouth along +Z, right is -X. The strafe is negated because positive strafe
        // means left.
        Vec3 right = new Vec3(-f.z, 0, f.x);
        Vec3 h = f.scale(speed).add(right.scale(-strafe));
        // The distance test keeps a near-zero step from being normalized inside refusesWater.
        if (h.horizontalDistanceSqr() > 1.0e-8 && refusesWater(h)) {
            // The post-increment plays the sad creak on the first refused tick and then on every
            // thirtieth.
            if (refuseTicks++ % 30 == 0)
                house.playSoundAt(PossessedSounds.SAD_CREAK.get(), 0.6f, 1.2f);
            // The speeds are cut as well as the step, so pushing into deep water does not keep
            // full speed.
            speed *= 0.3f;
            strafe *= 0.3f;
            h = Vec3.ZERO;
        } else refuseTicks = 0;

        // ---- jump: clean press-after-release, anticipation crouch, then
        // the launch. ----
        if (jumpCooldown > 0) jumpCooldown--;
        boolean jump = in.jump();
        // A jump needs a fresh press after a release, a grip, ground under the house, no cooldown,
        // and no crouch or flight already under way.
        if (jump && !lastJump && grip && house.onGround() && jumpCooldown == 0 && !airborne
                && !house.crouchingToJump()) {
            house.getEntityData().set(PossessedBuildingEntity.DATA_JUMP_TICK, house.now());
            house.playSoundAt(PossessedSounds.CREAK.get(), 0.8f, 1.3f);
        }
        lastJump = jump;              // advance here; a cancelled edge stays lost
        // The equality fires exactly once, helmJumpCrouch ticks after the press. If the house is
        // airborne on that tick, it does not launch.
        if (house.now() - house.jumpTick() == c.helmJumpCrouch() && !airborne) {
            launchNow = true;
            house.playSoundAt(PossessedSounds.JUMP.get(), 1.1f, 1.0f);
        }

        // ---- vertical: pushed and collided under MC-normal gravity ----
        Vec3 dm = house.getDeltaMovement();
        // -0.0784 is (0 - 0.08) * 0.98, one step of vanilla gravity from rest, which keeps the
        // house pressed onto the ground.
        double vy = house.onGround() ? -0.0784 : (dm.y - 0.08) * 0.98;
        if (launchNow) {
            vy = c.helmJumpVelocity();
            launchNow = false;
            airborne = true;
            jumpCooldown = c.helmJumpCooldown();
        }
        if (house.isInWater()) vy = Math.max(vy, -0.12);   // sinks slowly in water
        house.setDeltaMovement(h.x, vy, h.z);
        house.move(MoverType.SELF, house.getDeltaMovement());
        // Landing counts only once the house touches ground with no upward velocity, so the launch
        // tick itself is not a landing.
        if (airborne && house.onGround() && house.getDeltaMovement().y <= 0) land();
        house.drivenBite();
    }

    private void land() {
        airborne = false;
        house.getEntityData().set(PossessedBuildingEntity.DATA_LAND_TICK, house.now());
        house.playSoundAt(PossessedSounds.LAND.get(), 1.3f,
                0.85f + FwipRandom.get((ServerLevel) house.level()).nextFloat() * 0.15f);
        if (house.level() instanceof ServerLevel sl) {
            AABB b = house.getBoundingBox();
            // Samples 24 random points under the box; points over air give no particles.
            for (int i = 0; i < 24; i++) {
                double x = b.minX + sl.getRandom().nextDouble() * b.getXsize();
                double z = b.minZ + sl.getRandom().nextDouble() * b.getZsize();
                BlockPos below = BlockPos.containing(x, house.getY() - 0.20, z);
                BlockState g = sl.getBlockState(below);
                if (!g.isAir())
                    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, g), x,
                            house.getY() + 0.05, z, 2, 0.2, 0.05, 0.2, 0.08);
            }
        }
    }

    /**
     * The wading rule: refuses a step into water deeper than the wade depth.
     * Only moves into deeper water are blocked, so a stranded house can still walk out.
     */
    private boolean refusesWater(Vec3 h) {
        // The probe looks half a radius ahead of the centre, plus this tick's step.
        double ahead = house.radius() * 0.5;
        Vec3 dir = h.normalize();
        double x = house.getX() + dir.x * ahead + h.x;
        double z = house.getZ() + dir.z * ahead + h.z;
        double there = waterDepth(x, z);
        double here = waterDepth(house.getX(), house.getZ());
        // For example, with a wade depth of 1: moving from depth 2 into depth 2 is allowed, but
        // from 2 into 3 is refused.
        return there > cfg().wadeDepth() && there > here + 1.0e-3;
    }

    private double waterDepth(double x, double z) {
        // Searches downward from fy+1 to fy-5 for the first solid block that holds no fluid; if
        // none is found, the floor is taken as fy-5.
        int fy = Mth.floor(house.getY() + 0.5);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int ground = fy - 5;
        for (int y = fy + 1; y >= fy - 5; y--) {
            m.set(Mth.floor(x), y, Mth.floor(z));
            BlockState st = house.level().getBlockState(m);
            if (st.getFluidState().isEmpty() && !st.getCollisionShape(house.level(), m).isEmpty()) {
                ground = y;
                break;
            }
        }
        double depth = 0;
        // Counts water blocks stacked above that floor, at most 8.
        for (int y = ground + 1; y < ground + 9; y++) {
            m.set(Mth.floor(x), y, Mth.floor(z));
            if (!house.level().getFluidState(m).is(FluidTags.WATER)) break;
            depth += 1.0;
        }
        return depth;
    }

    // moves v toward target by at most step
    static float approach(float v, float target, float step) {
        // The result never passes the target. For example, approach(0.9f, 1f, 0.3f) gives 1. A
        // step of zero leaves v unchanged.
        if (v < target) return Math.min(target, v + step);
        return Math.max(target, v - step);
    }

    // ---- introspection ----

    public float speed() { return speed; }
    public float yawRate() { return yawRate; }
    public boolean airborne() { return airborne; }

    // ---- test hooks ----

    public void testControls(boolean suck, boolean third) {
        // Unlike controls(), this skips the helmsman check.
        this.suckHeld = suck;
        this.thirdPerson = third;
        this.controlsTick = house.now();
    }

    /** Zeroes all motion, the pending launch and the wheel spin. */
    void stop() {
        // jumpCooldown, strainTicks and the reported keys are left as they are.
        yawRate = 0;
        strafe = 0;
        speed = 0;
        launchNow = false;
        airborne = false;
        house.getEntityData().set(PossessedBuildingEntity.DATA_WHEEL_SPIN, 0f);
    }
}
