package com.milelor.fwip.client.absurd.possessed;

import com.mojang.blaze3d.platform.InputConstants;
import com.milelor.fwip.client.FwipKeys;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingColliders;
import com.milelor.fwip.dart.behavior.absurd.possessed.Ease;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedPayloads;
import com.milelor.fwip.platform.FwipNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of riding a possessed building:
 * <ul>
 *   <li><b>Controls</b> — the suck state and camera mode are sent as
 *       {@link PossessedPayloads.HelmControls} on change (and periodically);
 *       the spit key sends {@link PossessedPayloads.Spit}.</li>
 *   <li><b>Riding look</b> — the player's view eases to the house heading on
 *       mount and then turns along with the house.</li>
 *   <li><b>Camera</b> — the third-person camera eases from the player to a
 *       pivot on the house and pulls back to fit it; in first person the eye
 *       eases a short step back.</li>
 * </ul>
 */
public final class HelmClient {
    private HelmClient() {}

    // Helm controls, in the mod's key category.
    public static final KeyMapping SUCK = new KeyMapping(
            "key.fwip.house_suck", InputConstants.Type.KEYBOARD,
            224, FwipKeys.CATEGORY);
    public static final KeyMapping SPIT = new KeyMapping(
            "key.fwip.house_spit", InputConstants.Type.KEYBOARD,
            21, FwipKeys.CATEGORY);

    /** The house we're riding, client-side (null when not riding). */
    private static @Nullable PossessedBuildingEntity house;
    /** The player's yaw/pitch at the moment of mounting — the ease origin. */
    private static float mountYaw0;
    private static float mountPitch0;
    /** Last-sent helm-control state, for change detection. */
    private static boolean sentSuck, sentThird, sentAny;
    /**
     * Tick of the last send. Controls are re-sent at least every 10 ticks even with no change.
     */
    private static int lastSend;
    /** Client-side prediction of the house's turn rate, advanced once per entity tick. */
    private static float predYawRate;
    private static int predTick = Integer.MIN_VALUE;

    /** Camera truck: 0 = player, 1 = house, eased from {@link #camAt} in client ticks. */
    private static float camFrom, camTo;
    /**
     * Starts at MIN_VALUE / 2 so clientTicks - camAt is about 2^30 at startup, which reads as a
     * finished ease. MIN_VALUE itself would overflow that subtraction to a negative value.
     */
    private static int camAt = Integer.MIN_VALUE / 2;
    /** The house this camera pivots around — kept past dismount for the ease-out. */
    private static @Nullable PossessedBuildingEntity camHouse;
    /** The third-person ease started from first person, so the distance eases out from {@link #FROM_HEAD}. */
    private static boolean camFromHead;
    /** Whether the camera was first person on the previous tick. */
    private static boolean wasFirstPerson = true;
    /** How far the first-person eye is pulled back while riding, in blocks. */
    static final double FP_EYE_BACK = 0.2;
    /** Camera distance the third-person ease starts from when coming from first person. */
    static final float FROM_HEAD = 1.1f;
    /** First-person riding-view blend: eases over {@link #FP_EASE} ticks on mount/dismount. */
    static final int FP_EASE = 8;
    private static float fpFrom, fpTo;
    /**
     * Same starting offset as camAt, for the same reason.
     */
    private static int fpAt = Integer.MIN_VALUE / 2;
    /** The house's body yaw, refreshed each tick, used after the house is gone. */
    private static float fpHeading;
    /** Client tick counter the camera eases are measured against. */
    private static int clientTicks;

    static void tick(Minecraft mc) {
        // Counted first, so every ease below measures against this tick.
        clientTicks++;
        var p = mc.player;
        var now = p != null && p.getVehicle() instanceof PossessedBuildingEntity h ? h : null;
        // This is also true when switching straight from one house to another, which counts as a
        // fresh mount.
        if (now != house) {
            house = now;
            if (now != null && p != null) {
                mountYaw0 = p.getYRot();
                mountPitch0 = p.getXRot();
                // Rising edge: force a fresh controls send.
                sentAny = false;
            }
            // Falling edge: release any item use held while riding.
            if (now == null && p != null) {
                p.itemUsed(InteractionHand.MAIN_HAND);
                p.itemUsed(InteractionHand.OFF_HAND);
            }
        }

        // Read the resolved camera type: anything but first person counts as third person.
        var firstPerson = mc.options.getCameraType().isFirstPerson();
        boolean third = !firstPerson;
        if (house != null && p != null) {
            // Suck is never held while a screen is open.
            boolean suck = SUCK.isDown() && mc.gui.screen() == null;
            if (!sentAny || suck != sentSuck || third != sentThird
                    || clientTicks - lastSend >= 10) {
                FwipNetwork.INSTANCE.sendToServer(
                        new PossessedPayloads.HelmControls(suck, third));
                sentSuck = suck;
                sentThird = third;
                sentAny = true;
                lastSend = clientTicks;
            }
        }
        // The spit key is polled regardless of mount state; it needs a player and a connection.
        boolean pressed = false;
        while (SPIT.consumeClick()) pressed = true;
        if (pressed && p != null && mc.getConnection() != null) {
            FwipNetwork.INSTANCE.sendToServer(new PossessedPayloads.Spit());
        }
        // The third-person camera eases in while riding and out after dismount.
        float want = house != null && third ? 1f : 0f;
        if (want != camTo) {
            // Coming from first person, ease in from the head instead of the current blend.
            camFromHead = want == 1f && wasFirstPerson;
            // cameraBlend is read before camAt and camTo change, so reversing mid-ease starts from
            // the current blend with no jump.
            camFrom = camFromHead ? 0f : cameraBlend(0f);
            camTo = want;
            camAt = clientTicks;
            if (house != null) camHouse = house;
        }
        // camHouse is dropped only once the ease-out finishes; cameraPivot and cameraDistance
        // still use it until then.
        if (camTo == 0f && cameraBlend(0f) <= 0f) camHouse = null;    // eased out — free it
        // Updated after the ease check above, which needs last tick's value.
        wasFirstPerson = firstPerson;

        // The first-person riding view eases in while riding and out after dismount.
        float fpWant = house != null && firstPerson ? 1f : 0f;
        if (fpWant != fpTo) {
            // Read before fpAt moves, so a reversal continues from the current blend.
            fpFrom = fpBlend(0f);
            fpTo = fpWant;
            fpAt = clientTicks;
        }
        // After dismount fpHeading keeps the last ridden heading, for firstPersonEye.
        if (house != null) fpHeading = house.yBodyRot;
    }

    static void clear() {
        house = camHouse = null;
        camTo = camFrom = 0f;
        camFromHead = false;
        wasFirstPerson = true;
        fpTo = fpFrom = 0f;
        sentAny = false;
    }

    public static @Nullable PossessedBuildingEntity house() { return house; }

    // ---- riding look ----

    /**
     * Called from the house renderer for the local rider in first person:
     * eases the look to the house heading and mount pitch while mounting,
     * then turns the look along with the house's body yaw.
     */
    static void riderTick(PossessedBuildingEntity e, Player p) {
        var mc = Minecraft.getInstance();
        if (p != mc.player || e != house) return;
        if (!mc.options.getCameraType().isFirstPerson()) return;
        // Mount phase: ease yaw toward the heading and pitch toward MOUNT_PITCH.
        int mountTicks = HelmHands.mountTicks();
        float t = (float) (e.now() - e.mountTick()) / mountTicks;
        if (t < 1f) {
            // Sampled one tick ahead so the last mount-phase tick already lands on the heading.
            // With 8 mount ticks, 7 elapsed gives t = 7/8 and u = 1.
            float u = Ease.inOutCubic(Mth.clamp(t + 1f / mountTicks, 0f, 1f));
            // The wrapped difference turns the short way. From 170 toward a heading of -170 the
            // delta is 20, ending at 190, the same direction.
            float yaw = mountYaw0 + Mth.wrapDegrees(e.heading() - mountYaw0) * u;
            float pitch = Mth.lerp(u, mountPitch0, (float) PossessedBuildingDart.Client.MOUNT_PITCH.d());
            p.setYRot(yaw);
            p.setXRot(pitch);
            p.setYHeadRot(yaw);
            return;
        }
        // Steady riding: add the house's wrapped yaw delta to the look.
        float turn = Mth.wrapDegrees(e.bodyYaw() - e.bodyYawO());
        if (turn != 0f) {
            p.setYRot(p.getYRot() + turn);
            p.setYHeadRot(p.getYHeadRot() + turn);
        }
    }

    /**
     * Predicted wheel spin: the turn rate slewed toward its target once per
     * entity tick, times the wheel gear. Zero without a player or dart.
     */
    static float predictedSpin(PossessedBuildingEntity e) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        var d = PossessedBuildingDart.get();
        if (p == null || d == null) return 0f;
        int now = e.now();
        // Advanced once per entity tick, however many frames call this.
        if (predTick != now) {
            predTick = now;
            // In third person the look sets the target rate; otherwise the strafe keys do.
            boolean grip = now - e.mountTick() >= d.helmMountTicks();
            // Until the mount ticks have passed no keys count, so the target is zero and the rate
            // slews back to it.
            var in = grip ? p.input.keyPresses : Input.EMPTY;
            float side = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);
            float max = d.helmTurnRate(), target;
            if (grip && !mc.options.getCameraType().isFirstPerson()) {
                // Example: a look 30 degrees off the heading gives a target of 9, clamped to ±max.
                target = Mth.clamp(Mth.wrapDegrees(p.getYRot() - e.heading()) * 0.3f, -max, max);
            } else target = -side * max;
            float step = d.helmTurnAccel();
            // Moves at most step per tick and never past target.
            predYawRate = predYawRate < target ? Math.min(target, predYawRate + step)
                    : Math.max(target, predYawRate - step);
        }
        return predYawRate * d.helmWheelGear();
    }

    /** In first person: true while riding, or while a house still shows this
     *  player's released hands on its wheel. */
    public static boolean handsOnWheel() {
        var mc = Minecraft.getInstance();
        if (mc.player == null
                || !mc.options.getCameraType().isFirstPerson()) return false;
        if (house != null) return true;
        for (var e : BuildingColliders.in(mc.player.level())) {
            if (!(e.clientCache instanceof BuildingClient c)) continue;
            var h = c.hands;
            if (h.releasedId == mc.player.getId()
                    && h.releaseWorld(e, 0f) != null) return true;
        }
        return false;
    }

    /** True while riding a house. */
    public static boolean handsBusy() {
        return house != null;
    }

    // ---- camera pivot ease ----

    /** The first-person riding view blend at this frame, cubic-eased between ticks. */
    private static float fpBlend(float pt) {
        float u = Ease.inOutCubic(Mth.clamp((clientTicks - fpAt + pt) / FP_EASE, 0f, 1f));
        return Mth.lerp(u, fpFrom, fpTo);
    }

    /** The third-person camera blend at this frame: 0 = player, 1 = house. */
    static float cameraBlend(float pt) {
        // Kept at least 1 so the division below stays defined.
        int ease = Math.max(1, PossessedBuildingDart.Client.CAMERA_EASE.i());
        float u = Ease.inOutCubic((clientTicks - camAt + pt) / ease);
        return Mth.lerp(u, camFrom, camTo);
    }

    /** Camera pivot: in third person, blended from the vanilla pivot toward a
     *  point on the house; in first person, see {@link #firstPersonEye}. */
    public static Vec3 cameraPivot(Vec3 vanilla, float pt) {
        var mc = Minecraft.getInstance();
        if (mc.options.getCameraType().isFirstPerson()) return firstPersonEye(mc, vanilla, pt);
        var h = camHouse;    // null when not riding and after the ease-out
        if (h == null || h.isRemoved()) return vanilla;
        float b = cameraBlend(pt);
        if (b <= 0f) return vanilla;
        // Interpolated by the partial tick between the last and current entity positions.
        double x = Mth.lerp(pt, h.xo, h.getX());
        double z = Mth.lerp(pt, h.zo, h.getZ());
        double y = Mth.lerp(pt, h.yo, h.getY()) + h.lift(pt)
                // Pivot sits at 45% of the shape's height.
                + h.shape().sy() * 0.45;
        return vanilla.lerp(new Vec3(x, y, z), b);
    }

    /**
     * First-person eye while riding: pulled back by {@link #FP_EYE_BACK},
     * scaled by {@link #fpBlend}, opposite the house's body yaw. Only when
     * the player is the camera entity.
     */
    private static Vec3 firstPersonEye(Minecraft mc, Vec3 vanilla, float pt) {
        // Returns early once the view has eased out and is not easing back in.
        if (fpTo == 0f && fpBlend(pt) <= 0f) return vanilla;    // house-free fast path
        if (mc.player == null || mc.getCameraEntity() != mc.player) return vanilla;
        float b = fpBlend(pt);
        var h = house;
        // Interpolated body yaw while riding; the last tick's heading after dismount.
        float yaw = h != null
                ? Mth.rotLerp(pt, h.yBodyRotO, h.yBodyRot)
                : fpHeading;
        double r = Math.toRadians(yaw);
        double back = FP_EYE_BACK * b;
        // Yaw 0 gives an offset of (0, 0, -back), behind a player facing +z.
        return vanilla.add(Math.sin(r) * back, 0.0, -Math.cos(r) * back);
    }

    public static float cameraDistance(float vanilla, float pt) {
        var h = camHouse;
        var mc = Minecraft.getInstance();
        if (h == null || h.isRemoved() || mc.options.getCameraType().isFirstPerson()) return vanilla;
        float b = cameraBlend(pt);
        if (b <= 0f) return vanilla;
        // `b` is already eased, so lerp linearly toward the house distance,
        // never closer than the vanilla distance.
        double reach = Math.max(h.radius(), h.shape().sy() * 0.6);
        float helm = (float) (reach * PossessedBuildingDart.Client.CAMERA_REACH.d()
                + PossessedBuildingDart.Client.CAMERA_MARGIN.d());
        // Coming from first person, the distance starts at FROM_HEAD rather than the vanilla
        // distance.
        return Mth.lerp(b, camFromHead ? FROM_HEAD : vanilla, Math.max(vanilla, helm));
    }

    // ---- reach ----

    /** The world position of a house's helm hub, or null if the entity is
     *  not a house or has no helm spot. */
    public static @Nullable Vec3 hubOf(@Nullable Entity e) {
        return e instanceof PossessedBuildingEntity h
                && h.helmSpot() != null
                ? h.helmWorld(0.55, 1.0, 0.0)
                : null;
    }
}
