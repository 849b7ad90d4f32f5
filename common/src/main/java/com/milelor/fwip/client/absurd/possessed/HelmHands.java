/*
 * Drives the helm wheel's shown rotation and the two hands that grip its eight handles, set 45
 * degrees apart, on the client. Each game tick, tick advances the angle and updates the grip
 * state. The angle comes from the local prediction when the local player steers, and from the
 * server's spin otherwise. handLocal, handsWorld and releaseWorld then read that state with a
 * partial tick to build smooth hand points, first helm-local and then in world space through
 * toWorld. A hand regrips only when its handle drifts past REACH from its zone and neither hand is
 * mid-regrip, so regrips never overlap.
 */
package com.milelor.fwip.client.absurd.possessed;

import com.milelor.fwip.dart.behavior.absurd.possessed.Ease;
import com.milelor.fwip.dart.behavior.absurd.possessed.HelmSpot;
import com.milelor.fwip.dart.behavior.absurd.possessed.HouseFrame;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client-side hand + wheel-visual interpolation for the helm. */
final class HelmHands {
    /** Hand zones relative to the wheel, in degrees. */
    static final float RIGHT_ZONE = 42, LEFT_ZONE = -42;
    /** A hand stays gripped while its handle is within this of the zone. */
    static final float REACH = 32;

    final Hand right = new Hand(RIGHT_ZONE), left = new Hand(LEFT_ZONE);
    /**
     * angleO holds the previous tick's angle so wheelAngle can lerp between the two by partial
     * tick.
     */
    float angle, angleO;
    /** The spin shown on the wheel this tick. */
    float shownSpin;
    int helmsmanId = -1;
    /**
     * Counts ticks the wheel has been held still against a spinning prediction; while above zero,
     * wheelAngle adds a shake.
     */
    int strain;
    /** Ticks the server reports a still wheel while the local prediction spins; past a few, the wheel strains instead. */
    int serverStill;
    /** When the helmsman let go and who, so the hands can ease off. */
    int releaseAt = Integer.MIN_VALUE / 2, releasedId = -1;
    @Nullable Vec3 releaseRight, releaseLeft;

    /**
     * Set only after a helmsman has been seen for a tick, so a helmsman change records a release
     * only for hands that had gripped.
     */
    private boolean gripped;

    static final class Hand {
        final float zone;
        int handle;
        /** When this hand last started a regrip. */
        int regripAt = Integer.MIN_VALUE / 2;
        float fromAngle;

        Hand(float zone) {
            this.zone = zone;
        }
    }

    void tick(PossessedBuildingEntity house, int now) {
        angleO = angle;
        var helmsman = house.helm().helmsman();
        var wheel = house.wheelSpin();
        var mc = Minecraft.getInstance();
        float deg;
        if (helmsman != null && helmsman == mc.player) {
            var pseudo = HelmClient.predictedSpin(house);
            // A prediction over 0.5 degrees a tick against a server spin under 0.2 counts as
            // resisted; from the fifth such tick (serverStill > 4) the shown spin drops to 0 and
            // strain climbs.
            if (Math.abs(pseudo) > 0.5F && Math.abs(wheel) < 0.2F) {
                serverStill++;
            }
            else {
                serverStill = 0;
            }
            deg = serverStill > 4 ? 0F : pseudo;
            strain = serverStill > 4 ? strain + 1 : 0;
        }
        else {
            deg = wheel;
            strain = 0;
        }
        shownSpin = deg;
        angle += deg;
        // Past ten turns, whole turns are removed from both angle and angleO so the lerp is
        // unchanged; e.g. angle 3610.5 gives k = 3600, leaving 10.5.
        var curved = Math.abs(angle) > 3600F;
        if (curved) {
            var k = 360 * (int) (angle / 360F);
            angle -= k;
            angleO -= k;
        }
        var id = helmsman == null ? -1 : helmsman.getId();
        if (id != helmsmanId) {
            if (helmsmanId >= 0 && gripped) {
                releaseAt = now;
                releasedId = helmsmanId;
            }
            helmsmanId = id;
            gripped = false;
            if (helmsman != null) {
                // A new helmsman takes the nearest handles at once, and resetting regripAt keeps
                // any regrip ease from playing.
                right.handle = nearestHandle(right.zone);
                left.handle = nearestHandle(left.zone);
                right.regripAt = left.regripAt = Integer.MIN_VALUE / 2;
            }
        }
        if (helmsman != null) {
            gripped = true;
            regrip(right, now, left);
            regrip(left, now, right);
        }
    }

    private int nearestHandle(float zone) {
        var best = 0;
        var bestD = Float.MAX_VALUE;
        for (var k = 0; k < 8; k++) {
            // Handle k sits at angle + k * 45; wrapDegrees gives its signed distance from the
            // zone, and the strict < keeps the lower index on ties.
            var d = Math.abs(Mth.wrapDegrees(angle + k * 45 - zone));
            if (d < bestD) {
                bestD = d;
                best = k;
            }
        }
        return best;
    }

    private void regrip(Hand hand, int now, Hand other) {
        var ticks = regripTicks();
        // Checks run cheapest first: this hand's cooldown, whether its handle is still within
        // reach, then whether the other hand is still regripping.
        if (now - hand.regripAt < ticks) {
            return;
        }
        var off = Mth.wrapDegrees(angle + hand.handle * 45 - hand.zone);
        if (Math.abs(off) <= REACH) {
            return;
        }
        if (now - other.regripAt < ticks) {
            return;
        }
        var next = nearestHandle(hand.zone);
        if (next == hand.handle) {
            return;
        }
        // Stores the old handle's angle so handLocal can ease from where the hand was.
        hand.fromAngle = angle + hand.handle * 45;
        hand.handle = next;
        hand.regripAt = now;
    }

    static int regripTicks() {
        return Math.max(1, PossessedBuildingDart.Client.REGRIP_TICKS.i());
    }

    float wheelAngle(float pt) {
        float rot = Mth.lerp(pt, angleO, angle);
        if (strain > 0) {
            // Adds a sine shake of up to 2.5 degrees that advances with strain.
            rot += Mth.sin((strain + pt) * 2.7F) * 2.5F;
        }
        return rot;
    }

    /** @return this hand's grip point, body-local, mid-regrip eased toward the next handle. */
    Vec3 handLocal(Hand hand, int now, float pt) {
        float wa = wheelAngle(pt);
        float target = wa + hand.handle * 45;
        // Regrip progress from 0 to 1; the reset regripAt makes u far above 1, so no regrip shows.
        float u = (now - hand.regripAt + pt) / regripTicks();
        double lift = 0, deg = target;
        // Outside a regrip the hand simply rides its handle.
        if (u >= 0 && u < 1) {
            var easedU = Ease.inOutCubic(u);
            // wrapDegrees takes the short way round, and the lift arcs the hand off the rim,
            // peaking at 0.13 when u is 0.5.
            deg = hand.fromAngle + Mth.wrapDegrees(target - hand.fromAngle) * easedU;
            lift = Math.sin(Math.PI * u) * 0.13;
        }
        double radius = 0.48, rad = Math.toRadians(deg);
        // Points lie on a 0.48-radius circle centred at height 1.0 in the y-z plane; lift pulls x
        // toward the body.
        return new Vec3(0.55 - lift, 1.0 + Math.cos(rad) * radius + lift * 0.4, Math.sin(rad) * radius);
    }

    static Vec3 restLocal(boolean right) {
        return new Vec3(0.05, 0.7, right ? 0.37 : -0.37);
    }

    /** @return the hands as world points for the pose layer, or {@code null} off-board. */
    @Nullable Vec3[] handsWorld(PossessedBuildingEntity e, Player rider, float pt) {
        var helm = e.helmSpot();
        if (helm == null) {
            return null;
        }
        int now = e.now(), mountTicks = mountTicks();
        float mt = (now - e.mountTick() + pt) / mountTicks;
        // Arrives late and snaps on.
        var reach = mt >= 1 ? 1F : Ease.outBack(Ease.clamp01((mt - 0.35F) / 0.65F));
        var out = new Vec3[2];
        for (var k = 0; k < 2; k++) {
            var hand = k == 0 ? right : left;
            var grip = handLocal(hand, now, pt);
            var rest = restLocal(k == 0);
            // reach follows the rider's actual mount progress, so two hands stay symmetric.
            var point = rest.lerp(grip, reach);
            if (reach > 0 && reach < 1) {
                // Bows the path back and up, strongest when reach is 0.5.
                point = point.add(-0.05 * Math.sin(Math.PI * reach), 0.12 * Math.sin(Math.PI * reach), 0);
            }
            out[k] = toWorld(e, helm, point, pt);
        }
        return out;
    }

    /// @return the easing-off hands for a rider who let go, or {@code null} when the ease has ended.
    @Nullable Vec3[] releaseWorld(PossessedBuildingEntity e, float pt) {
        var helm = e.helmSpot();
        if (helm == null) {
            return null;
        }
        // u runs from the release tick over RELEASE_TICKS, at least 1; the start pose is handLocal
        // at releaseAt with pt 0, so it stays fixed while easing to rest.
        var u = (e.now() - releaseAt + pt) / Math.max(1, PossessedBuildingDart.Client.RELEASE_TICKS.i());
        if (u < 0 || u >= 1) {
            return null;
        }
        var out = new Vec3[2];
        var curved = Ease.inOutCubic(u);
        for (var k = 0; k < 2; k++) {
            var hand = k == 0 ? right : left;
            var from = handLocal(hand, releaseAt, 0);
            var point = from.lerp(restLocal(k == 0), curved).add(-0.1 * Math.sin(Math.PI * u), 0.08 * Math.sin(Math.PI * u), 0);
            out[k] = toWorld(e, helm, point, pt);
        }
        return out;
    }

    static int mountTicks() {
        var d = PossessedBuildingDart.get();
        // Falls back to 10 ticks when PossessedBuildingDart.get() returns null.
        return d == null ? 10 : d.helmMountTicks();
    }

    static Vec3 toWorld(PossessedBuildingEntity e, HelmSpot helm, Vec3 point, float pt) {
        var helmLocal = helm.local(point.x, point.y, point.z);
        var x = Mth.lerp(pt, e.xo, e.getX());
        var y = Mth.lerp(pt, e.yo, e.getY());
        var z = Mth.lerp(pt, e.zo, e.getZ());
        // Uses the partial-tick position, raised by the house's lift, with the render yaw so hands
        // follow the drawn building.
        return HouseFrame.localToWorld(e.shape(), x, y + e.lift(pt), z, e.renderYaw(pt), helmLocal.x, helmLocal.y, helmLocal.z);
    }
}
