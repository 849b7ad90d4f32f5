/*
 * Wires up the fishing dart's client side. init registers renderers and particle providers,
 * installs a predicate that tells the dart when the local player's use is blocked, and hooks a
 * per-tick update, logout cleanup and an arm pose. Each tick prunes stale entries from the shared
 * FishingLine.CLIENT_LINES map, decides whether use should reel, and sends reel changes to the
 * server. Then, if the dart instance exists, it applies line pulls to the local player's vehicle,
 * scatters shimmer around moon lines and, while a fishing dart is held, over the moon's reflection
 * in water. The static fields carry state between ticks, and clear resets it.
 */
package com.milelor.fwip.client.absurd.fishing;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingContent;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingLine;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingPhysics;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingRealityDart;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingReelPayload;
import com.milelor.fwip.dart.behavior.absurd.fishing.MoonReflection;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.item.DartAmmo;
import com.milelor.fwip.item.DartAmmoItem;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client-only fishing dart renderers, particles, reel input and local effects. */
public final class FishingClient {
    private FishingClient() {}

    /**
     * Shared by the line and reflection particle scatters. It is unseeded, so particle placement
     * differs from run to run.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Counts every client tick, even ticks without a player or level, and drives the every 2nd,
     * 4th and 10th tick cadences.
     */
    private static int tick;
    /**
     * sentReel is the reel state last sent to the server. latched keeps reeling after the line
     * vanishes while use stays held. hadLine records whether a line existed last tick, so the tick
     * where it disappears can be detected.
     */
    private static boolean sentReel, latched, hadLine;

    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;
        hooks.registerEntityRenderer(FishingContent.LINE, FishingLineRenderer::new);
        hooks.registerEntityRenderer(FishingContent.CHUNK, RealityChunkRenderer::new);
        hooks.registerEntityRenderer(FishingContent.ODDITY, LunarOddityRenderer::new);
        hooks.registerParticleProvider(FishingContent.MOON_SHIMMER, FishingParticles.ShimmerProvider::new);
        hooks.registerParticleProvider(FishingContent.MOON_GLOW, FishingParticles.GlowProvider::new);
        hooks.registerParticleProvider(FishingContent.MOON_SPARK, FishingParticles.SparkProvider::new);
        hooks.registerParticleProvider(FishingContent.CLOUD_WISP, FishingParticles.WispProvider::new);
        // True only for the local player, and only while they own a live line or the reel latch is
        // set.
        FishingRealityDart.clientBlocks = player -> player == Minecraft.getInstance().player
                && (lineOf(player) != null || latched);
        FwipClient.onClientTick(FishingClient::tick);
        FwipClient.onLogout(FishingClient::clear);
        ModelPoseHooks.addPartPose(FishingClient::reelPose);
        FishingSelfTest.init();
    }

    /** Logout cleanup. */
    static void clear() {
        // Resetting sentReel to false means the first reel in a new session is sent at once.
        FishingLine.CLIENT_LINES.clear();
        sentReel = false;
        latched = false;
        hadLine = false;
    }

    /** The player's line, dropping it if it was removed or belongs to another level. */
    static @Nullable FishingLine lineOf(Player player) {
        // Lines are keyed by player entity id. An entry whose line was removed or lives in another
        // level is deleted here, so callers never get it back.
        FishingLine line = FishingLine.CLIENT_LINES.get(player.getId());
        if (line != null && (line.isRemoved() || line.level() != player.level())) {
            FishingLine.CLIENT_LINES.remove(player.getId());
            return null;
        }
        return line;
    }

    private static void tick(Minecraft mc) {
        tick++;
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) {
            return;
        }
        // Sweeps stale lines for every player, not just the local one, before the lookup below.
        FishingLine.CLIENT_LINES.values().removeIf(line -> line.isRemoved() || line.level() != level);

        FishingLine line = lineOf(player);
        // Holding use while the line goes away latches the reel until the key is released.
        boolean held = mc.options.keyUse.isDown() && mc.gui.screen() == null;
        // Example: the line breaks while use is held, so hadLine is true and line is null. latched
        // turns on, and reel stays true until the key is released.
        if (hadLine && line == null && held) {
            latched = true;
        }
        if (!held) {
            latched = false;
        }
        hadLine = line != null;
        // Only reel while the line's hand holds a blowgun that isn't being used.
        boolean lineInThisHand = line != null && player.getItemInHand(
                line.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).getItem() instanceof BlowgunItem;
        // Reeling needs use held and either a blowgun in the line's hand with no item in use, or
        // the latch.
        boolean reel = held && ((lineInThisHand && !player.isUsingItem()) || latched);
        // Sends on every change and repeats every 10 ticks while reeling. An unchanged false is
        // never resent.
        if (reel != sentReel || (reel && tick % 10 == 0)) {
            FwipNetwork.INSTANCE.sendToServer(new FishingReelPayload(reel));
            sentReel = reel;
        }

        // Without the dart instance, no pulls or effects run, though reel state has already been
        // sent above.
        FishingRealityDart dart = FishingRealityDart.get();
        if (dart == null) {
            return;
        }
        pulls(player, level, dart);
        for (FishingLine ln : new ArrayList<>(FishingLine.CLIENT_LINES.values())) {
            lineFx(level, ln, dart);
        }
        // Ambient shimmer while holding a fishing dart.
        if (tick % 2 == 0 && holdsFishingDart(player)) {
            shimmer(player, level, dart);
        }
    }

    /** Applies line pulls to the local player's vehicle on the client. */
    private static void pulls(LocalPlayer player, ClientLevel level, FishingRealityDart dart) {
        // Pulls go to the root vehicle, so a mounted player moves their mount. Nothing is pushed
        // unless this client is authoritative for that entity.
        Entity mover = player.getRootVehicle();
        if (!mover.isLocalInstanceAuthoritative()) {
            return;
        }
        for (FishingLine line : FishingLine.CLIENT_LINES.values()) {
            if (line.isRemoved()) {
                continue;
            }
            // A mob line that another entity has hooked onto the local player pulls them toward
            // the owner's reel point. This is skipped if the owner isn't loaded.
            if (line.kind() == FishingLine.MOB && line.targetId() == player.getId()
                    && line.ownerEntityId() != player.getId()) {
                Entity owner = level.getEntity(line.ownerEntityId());
                if (owner == null) {
                    continue;
                }
                Vec3 force = FishingPhysics.mobPull(dart, player, FishingPhysics.reelPoint(owner, 1f),
                        line.length(), line.reeling());
                if (force.lengthSqr() > 0) {
                    mover.push(force);
                }
            } else if (line.kind() == FishingLine.ANCHOR && line.ownerEntityId() == player.getId()
                    && line.reeling() && level.getEntity(line.targetId()) instanceof DartEntity dartEntity) {
                Vec3 force = FishingPhysics.anchorPull(dart, mover, FishingPhysics.dartNock(dartEntity, 1f),
                        line.length());
                if (force.lengthSqr() > 0) {
                    mover.push(force);
                }
            }
        }
    }

    private static void lineFx(ClientLevel level, FishingLine line, FishingRealityDart dart) {
        if (line.isRemoved()) {
            return;
        }
        // Kind 4 lines scatter a little shimmer around their position.
        if (line.kind() == FishingLine.MOON && tick % 4 == 0) {
            Vec3 at = line.position();
            for (int i = 0; i < 2; i++) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double r = 0.2 + RANDOM.nextDouble() * 0.7;
                level.addParticle(FishingContent.MOON_SHIMMER.get(),
                        at.x + Math.cos(a) * r, at.y + 0.012, at.z + Math.sin(a) * r, 0, 0, 0);
            }
        }
    }

    /**
     * Checks both hands. A fishing dart held directly counts, and so does a blowgun when the ammo
     * DartAmmo.find returns for the player is a fishing dart.
     */
    static boolean holdsFishingDart(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof DartAmmoItem ammo && ammo.dartType(stack) == DartTypes.FISHING_REALITY) {
                return true;
            }
            if (stack.getItem() instanceof BlowgunItem) {
                DartAmmo.Ammo loaded = DartAmmo.find(player);
                if (loaded != null && loaded.stack().getItem() instanceof DartAmmoItem loadedAmmo
                        && loadedAmmo.dartType(loaded.stack()) == DartTypes.FISHING_REALITY) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Where the eye-to-moon ray, mirrored downward, meets still open water; null if it doesn't. */
    static @Nullable Vec3 reflectionSpot(Player player, ClientLevel level, FishingRealityDart dart) {
        if (player.isEyeInFluid(FluidTags.WATER)) {
            return null;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 moon = MoonReflection.visibleMoon(level, eye, dart.moonMinElevation.d(),
                dart.newMoonReflects.on(), dart.rainHidesMoon.d());
        if (moon == null) {
            return null;
        }
        // Negating y mirrors the moon direction across the horizontal plane. A moon 30 degrees up
        // gives a ray 30 degrees down, scaled to shimmerRange.
        Vec3 down = new Vec3(moon.x, -moon.y, moon.z);
        Vec3 end = eye.add(down.scale(dart.shimmerRange.d()));
        // The clip stops on water as well as colliders. Only an upward face of a water block that
        // passes the still open water check counts.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.WATER, player));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) {
            return null;
        }
        BlockPos pos = hit.getBlockPos();
        if (!level.getFluidState(pos).is(FluidTags.WATER)
                || !MoonReflection.isStillOpenWater(level, pos)) {
            return null;
        }
        // Height comes from the water surface instead of the hit point, so particles sit on the
        // surface.
        return new Vec3(hit.getLocation().x, MoonReflection.surfaceY(level, pos), hit.getLocation().z);
    }

    /** A few shimmer particles scattered over the reflection patch, stretched toward the viewer. */
    private static void shimmer(Player player, ClientLevel level, FishingRealityDart dart) {
        Vec3 spot = reflectionSpot(player, level, dart);
        if (spot == null) {
            return;
        }
        // Flat direction from the spot to the player. When the player is almost directly above the
        // spot, +x is used so normalize gets a non-zero vector.
        Vec3 toViewer = new Vec3(player.getX() - spot.x, 0, player.getZ() - spot.z);
        if (toViewer.lengthSqr() < 0.0001) {
            toViewer = new Vec3(1, 0, 0);
        }
        toViewer = toViewer.normalize();
        Vec3 across = new Vec3(-toViewer.z, 0, toViewer.x);
        float radius = (float) dart.reflectionRadius.d();
        for (int i = 0; i < 3; i++) {
            // Points fall in a rectangle aligned with the view line: up to radius along it and
            // 0.35 times radius across. With radius 2, that is 4 blocks long and 1.4 wide.
            double along = (RANDOM.nextDouble() * 2 - 1) * radius;
            double side = (RANDOM.nextDouble() * 2 - 1) * radius * 0.35;
            double x = spot.x + toViewer.x * along + across.x * side;
            double z = spot.z + toViewer.z * along + across.z * side;
            // A point keeps its particle only if it is over water with nothing above. Points over
            // land or covered water are dropped, so a tick can yield fewer than three particles.
            BlockPos pos = BlockPos.containing(x, spot.y - 0.1, z);
            if (!level.getFluidState(pos).is(FluidTags.WATER)
                    || !level.getFluidState(pos.above()).isEmpty()) {
                continue;
            }
            level.addParticle(FishingContent.MOON_SHIMMER.get(), x, spot.y + 0.012, z, 0, 0, 0);
        }
    }

    /** Arm poses for a player holding a line, taking the hand from the render state so
     *  offhand lines are mirrored. */
    private static void reelPose(EntityModel<?> model, ModelBones bones,
                                 LivingEntityRenderState state, EntityVisual visual) {
        // Stage 0 leaves the model untouched. Stage 2 also animates the other arm to work the
        // reel.
        int stage = ClientState.visual(visual.id, "fwip:fishing_line");
        if (stage == 0 || !(model instanceof HumanoidModel<?> humanoid)
                || !(state instanceof HumanoidRenderState humanoidState)) {
            return;
        }
        FishingLine line = FishingLine.CLIENT_LINES.get(visual.id);
        // Pose the arm holding the line; while reeling, the other arm works the reel.
        boolean off = line != null && line.offhand();
        // An offhand line uses the arm opposite the main arm, so left-handed players get the
        // mirror image. With no entry in the map, the main arm is used.
        HumanoidArm side = off ? humanoidState.mainArm.getOpposite() : humanoidState.mainArm;
        ModelPart arm = side == HumanoidArm.RIGHT ? humanoid.rightArm : humanoid.leftArm;
        ModelPart other = side == HumanoidArm.RIGHT ? humanoid.leftArm : humanoid.rightArm;
        // dir flips the yaw and roll signs, so a left-side pose mirrors the right-side one.
        float dir = side == HumanoidArm.RIGHT ? 1f : -1f;
        float ticks = state.ageInTicks;
        arm.xRot = -0.85f + Mth.sin(ticks * 0.07f) * 0.03f;
        arm.yRot = -0.12f * dir;
        arm.zRot = 0f;
        if (stage == 2) {
            // Sine on pitch and cosine on roll at the same rate make the other arm trace a loop,
            // one about every 7 ticks (2π / 0.9).
            float work = ticks * 0.9f;
            arm.xRot += Mth.sin(ticks * 2.3f) * 0.025f;
            other.xRot = -1.05f + Mth.sin(work) * 0.3f;
            other.yRot = 0.5f * dir;
            other.zRot = Mth.cos(work) * 0.22f * dir;
        }
    }
}
