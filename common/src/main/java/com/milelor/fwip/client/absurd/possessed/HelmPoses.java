package com.milelor.fwip.client.absurd.possessed;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingColliders;
import com.milelor.fwip.dart.behavior.absurd.possessed.Ease;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Client-side pose derivation for building riders: the helmsman's arms are aimed at the wheel handles in model
 * space, other riders struggle, and swallowed or launched riders get squash, stretch and tumble transforms.
 */
final class HelmPoses {
    static final float SPIT_TUMBLE = 18f;

    private HelmPoses() {
    }

    static void extract(Entity entity, EntityRenderState state, float pt) {
        if (state instanceof HumanoidRenderState hs) {
            if (!(entity.getVehicle() instanceof PossessedBuildingEntity)) {
                return;
            }
            // Riders are drawn standing rather than seated; players drop held items and arm poses,
            // everyone else struggles.
            hs.isPassenger = false;
            if (entity instanceof Player) {
                hs.rightHandItemState.clear();
                hs.leftHandItemState.clear();
                hs.rightArmPose = HumanoidModel.ArmPose.EMPTY;
                hs.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            }
            else {
                if (state instanceof IllagerRenderState is) {
                    is.isRiding = false;
                }
                struggle(entity, hs, pt);
            }
            return;
        }
        // Non-humanoid living riders struggle too; players never do.
        if (state instanceof LivingEntityRenderState ls
            && entity.getVehicle() instanceof PossessedBuildingEntity
            && !(entity instanceof Player)) {
            struggle(entity, ls, pt);
        }
    }

    /**
     * Kicks the legs in short bursts, with a per-entity offset phasing the riders apart.
     */
    private static void struggle(Entity entity, LivingEntityRenderState state, float pt) {
        var age = entity.tickCount + pt;
        // Ids mod 17 give offsets 0 to 5.92, and scaled by 40 that shifts the cycle by up to about
        // 237 ticks.
        var offset = (entity.getId() % 17) * 0.37f;
        // A hard kick burst in a long pause, so the struggle is clearly readable instead of a scribble.
        var cycle = (age + offset * 40f) % 70f;
        var kick = cycle / 12f;
        state.walkAnimationPos = age * 0.9f;
        state.walkAnimationSpeed = kick < 1 ? 0.9f * Mth.sin(kick * Mth.PI) : 0.12f;
    }

    /// Reaches the helmsman's arms for the wheel, aiming each arm model-space toward its handle.
    static void helmsmanArms(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state, EntityVisual v) {
        if (!(model instanceof HumanoidModel<?> humanoid)) {
            return;
        }
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null) {
            return;
        }
        if (!(level.getEntity(v.id) instanceof Player player)) {
            return;
        }
        var pt = v.partialTick;
        // A seated helmsman grips the wheel; a rider who just let go has their hands eased off by the house
        // they released.
        Vec3[] hands = null;
        // A seated helmsman gets the grip. Otherwise the first building whose release names this
        // player and still has an ease running supplies the hands.
        if (player.getVehicle() instanceof PossessedBuildingEntity house && house.clientCache instanceof BuildingClient hc) {
            hands = hc.hands.handsWorld(house, player, pt);
        }
        else {
            for (var e : BuildingColliders.in(level)) {
                if (e.clientCache instanceof BuildingClient bc && bc.hands.releasedId == player.getId()) {
                    hands = bc.hands.releaseWorld(e, pt);
                    if (hands != null) {
                        break;
                    }
                }
            }
        }
        if (hands == null) {
            return;
        }
        var fx = state.x;
        var fy = state.y;
        var fz = state.z;
        var body = state.bodyRot;
        for (var k = 0; k < 2; k++) {
            var target = hands[k];
            var m = toModel(target.x - fx, target.y - fy, target.z - fz, body, state.scale);
            // Shoulders in model coordinates (right -5, left +5, shoulder height 2).
            var shoulderX = k == 0 ? -5f : 5f;
            var shoulderY = 2f;
            var a = HelmRender.armAngles(m[0] - shoulderX, m[1] - shoulderY, m[2]);
            var arm = k == 0 ? humanoid.rightArm : humanoid.leftArm;
            arm.xRot = a[0];
            arm.yRot = a[1];
            arm.zRot = (k == 0 ? 1 : -1) * 0.08f;
        }
        // Tilts the head down at least 0.12 radians and keeps any larger pitch already set.
        humanoid.head.xRot = Math.max(humanoid.head.xRot, 0.12f);
    }

    /**
     * World offset to the humanoid's model space (1/16-block units): undo the body yaw and the scale, and shift
     * to the model origin.
     */
    static float[] toModel(double dx, double dy, double dz, float bodyRot, float scale) {
        // Undoing the body yaw means rotating by bodyRot minus 180 degrees.
        var yaw = Math.toRadians(-(180 - bodyRot));
        var cos = Math.cos(yaw);
        var sin = Math.sin(yaw);
        var rx = dx * cos + dz * sin;
        var rz = -dx * sin + dz * cos;
        // The clamp keeps a zero scale from dividing by zero.
        var s = 0.9375 * Math.max(0.001, scale);
        // Model space flips x and y. A point one block above the feet at scale 1 gives my of about
        // 0.434, or 6.95 model units after the times 16.
        var mx = -rx / s;
        var my = -dy / s + 1.501;
        var mz = rz / s;
        return new float[]{(float) (mx * 16), (float) (my * 16), (float) (mz * 16)};
    }

    static void bodyTransform(LivingEntityRenderState state, @Nullable EntityVisual v, PoseStack ps) {
        if (v == null) {
            return;
        }
        var pulled = ClientState.visual(v.id, "fwip:house_pulled");
        var flying = ClientState.visual(v.id, "fwip:house_flying");
        var slot = ClientState.visual(v.id, "fwip:house_slot");
        if (pulled == 0 && flying == 0 && slot == 0) {
            return;
        }
        var level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        var pt = v.partialTick;
        var boxHeight = state.boundingBoxHeight / Math.max(0.001f, state.scale);
        // The id is stored plus one, so 0 means unset. If the house is gone, the slot or flying
        // branches run instead.
        if (pulled != 0 && level.getEntity(pulled - 1) instanceof PossessedBuildingEntity house) {
            var mouth = house.mouthWorld();
            var c = new Vec3(state.x, state.y + state.boundingBoxHeight / 2, state.z);
            var to = mouth.subtract(c);
            var d = to.length();
            // Spins while dragged in, then stretches thin as it nears the mouth.
            var near = (float) Mth.clamp(1 - d / 2.5, 0, 1);
            var roll = (v.ageInTicks * 31) % 360;
            // Moving to mid-body and back makes the roll and scale act about the centre, not the
            // feet.
            ps.translate(0, boxHeight / 2, 0);
            // Roll runs at full rate far away and slows to 35% at the mouth.
            ps.rotate(new Quaternionf().rotationZ(roll * Mth.DEG_TO_RAD * (0.35f + 0.65f * (1 - near))));
            var stretch = 1 + 0.45f * near;
            var squeeze = 1 - 0.5f * near;
            // At the mouth the body is 1.45 tall and 0.5 wide.
            ps.scale(squeeze, stretch, squeeze);
            ps.translate(0, -boxHeight / 2, 0);
            return;
        }
        if (slot != 0) {
            // Slotting in is a squash-and-stretch pop with a springy wobble.
            var at = ClientState.visual(v.id, "fwip:house_at");
            var spit = ClientState.visual(v.id, "fwip:house_spit");
            var now = (int) level.getGameTime();
            var age = now - at + pt;
            var pop = Ease.clamp01(age / 6);
            // At pop 1 both terms vanish and the scale settles at 1.
            var popScale = 1 + 0.35f * Ease.wobble(pop, 1.5f) * (1 - pop) - 0.4f * (1 - Ease.outBack(pop));
            // Width grows as height shrinks.
            var sx = Math.max(0.3f, 2 - popScale);
            var sy = Math.max(0.3f, popScale);
            if (spit != 0) {
                // Narrow and stretch briefly after a spit.
                var u = Ease.clamp01((now - spit + pt) / 3);
                sx *= 1 - 0.4f * u;
                sy *= 1 + 0.3f * u;
            }
            var tilt = Mth.sin((v.ageInTicks + v.id) * 0.21f) * 6;
            ps.translate(0, boxHeight / 2, 0);
            ps.rotate(new Quaternionf().rotationZ(tilt * Mth.DEG_TO_RAD));
            ps.scale(sx, sy, sx);
            ps.translate(0, -boxHeight / 2, 0);
            return;
        }
        // Launched: tumble end over end about the body's middle for a short while.
        var now = (int) level.getGameTime();
        var age = now - flying + pt;
        // The tumble lasts 18 ticks from launch. Before or after that, no transform is applied.
        if (age < 0 || age > SPIT_TUMBLE) {
            return;
        }
        // One and a half turns, fast at first and slowing to a stop.
        var spin = 540 * Ease.outCubic(age / SPIT_TUMBLE);
        ps.translate(0, boxHeight / 2, 0);
        ps.rotate(new Quaternionf().rotationX(spin * Mth.DEG_TO_RAD));
        ps.translate(0, -boxHeight / 2, 0);
    }
}
