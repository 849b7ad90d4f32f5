package com.milelor.fwip.client.absurd.planet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanetDart;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetWalker;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

// Client-side planet gravity for players other than the local one: tracks which remote
// players carry the planet gravity visual, eases them onto the planet's surface, and rotates
// their rendered body (and re-expresses their head angles) in that tilted frame. The local
// player's frame comes from PlanetController.
final class PlanetRemote {
    private PlanetRemote() {}

    /**
     * One tilted entity. {@code planetId} is the planet entity's id ({@code -1} until known),
     * {@code blend} eases from {@code 0} (upright) to {@code 1} (on the surface).
     */
    private static final class Tilt {
        int planetId = -1;
        float blend, blendO;
    }

    private static final Int2ObjectMap<Tilt> TILTS = new Int2ObjectOpenHashMap<>();

    static void init() {
        FwipClient.onClientTick(PlanetRemote::tick);
        // Entity ids from the old level must not carry into the next one.
        FwipClient.onLogout(TILTS::clear);
        PlanetGravity.clientUp = PlanetRemote::upOf;
        ModelPoseHooks.addBodyTransform(PlanetRemote::bodyTransform);
    }

    /** Whether any remote entity is currently tracked as tilted. */
    static boolean anyTilted() {
        return !TILTS.isEmpty();
    }

    private static void tick(Minecraft mc) {
        if (mc.level == null) {
            TILTS.clear();
            return;
        }
        PersonalPlanetDart d = PersonalPlanetDart.get();
        // Ease speed per tick: easeTicks 10 gives a step of 0.1, so a full tilt takes 10 ticks.
        // Math.max keeps zero or negative settings from dividing by zero, and 10 is used when no
        // dart is loaded.
        float step = 1f / Math.max(1, d == null ? 10 : d.easeTicks.i());
        for (Player p : mc.level.players()) {
            if (p == mc.player) continue;
            int v = ClientState.visual(p.getId(), "fwip:planet_g");
            Tilt t = TILTS.get(p.getId());
            // Players already tracked keep updating without the visual, so they ease back upright.
            if (v <= 0 && t == null) continue;
            if (t == null) TILTS.put(p.getId(), t = new Tilt());
            // Keep the previous blend so rendering can interpolate between ticks by partial tick.
            t.blendO = t.blend;
            // the visual holds the planet's entity id + 1; 0 means no planet
            if (v > 0) t.planetId = v - 1;
            t.blend = Mth.clamp(t.blend + (v > 0 ? step : -step), 0f, 1f);
        }
        // Drop entries whose entity has left the level, or that have sat at blend 0 for two ticks.
        // Waiting until blendO is also 0 lets the last eased-out frame still lerp down to upright.
        TILTS.int2ObjectEntrySet().removeIf(e -> {
            Entity ent = mc.level.getEntity(e.getIntKey());
            return ent == null || (e.getValue().blend <= 0f && e.getValue().blendO <= 0f);
        });
        // the local player's own planet frame counts too
        PlanetGravity.clientAnyTilted = PlanetController.active() || !TILTS.isEmpty();
    }

    static @Nullable Vec3 upOf(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        if (e == mc.player) return PlanetController.up();
        Tilt t = TILTS.get(e.getId());
        if (t == null || t.blend <= 0f || mc.level == null) return null;
        if (!(mc.level.getEntity(t.planetId) instanceof PersonalPlanet planet)) return null;
        return PlanetGravity.up(e, planet, t.blend);
    }

    // scratch objects reused by bodyTransform
    private static final Quaternionf Q = new Quaternionf(), Q2 = new Quaternionf();
    private static final Vector3f V = new Vector3f();

    private static void bodyTransform(LivingEntityRenderState s, @Nullable EntityVisual viz, PoseStack ps) {
        if (viz == null || !PlanetGravity.clientAnyTilted) return;
        Minecraft mc = Minecraft.getInstance();
        float pt = viz.partialTick;
        float headYaw, headPitch;
        if (mc.player != null && viz.id == mc.player.getId()) {
            if (!PlanetController.active()) return;
            PlanetController.frame(pt, Q);
            headYaw = PlanetController.localYaw();
            headPitch = PlanetController.localPitch();
        } else {
            Tilt t = TILTS.get(viz.id);
            if (t == null || mc.level == null
                    || !(mc.level.getEntity(t.planetId) instanceof PersonalPlanet planet)) return;
            float blend = Mth.lerp(pt, t.blendO, t.blend);
            if (blend <= 0f) return;
            double cx = Mth.lerp(pt, planet.centerXO(), planet.centerX());
            double cy = Mth.lerp(pt, planet.centerYO(), planet.centerY());
            double cz = Mth.lerp(pt, planet.centerZO(), planet.centerZ());
            // eased blend between world up and the planet's radial up at the entity
            double e = PlanetWalker.ease(blend);
            double dx = s.x - cx, dy = s.y - cy, dz = s.z - cz;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // At the planet's centre the radial direction is undefined, so the entity is left
            // untilted.
            if (len < 1.0e-6) return;
            // With e = 0 this is world up (0,1,0). With e = 1 it is the unit radial vector.
            float ux = (float) (e * (dx / len));
            float uy = (float) ((1.0 - e) + e * (dy / len));
            float uz = (float) (e * (dz / len));
            Q.rotationTo(0f, 1f, 0f, ux, uy, uz);

            // Re-express the world-space look direction in the tilted frame to get the
            // head's local yaw and pitch.
            float headYaw0 = s.bodyRot + s.yRot;
            Vec3 look = Vec3.directionFromRotation(s.xRot, headYaw0);
            // conjugate writes into Q2 so Q stays intact for ps.rotate below. For the unit
            // quaternion from rotationTo, the conjugate is its inverse, mapping world directions
            // into the tilted frame.
            Vector3f lv = Q.conjugate(Q2).transform(V.set((float) look.x, (float) look.y, (float) look.z));
            // atan2(-x, z) follows Minecraft's yaw convention, where yaw 0 faces +z.
            headYaw = (float) Math.toDegrees(Math.atan2(-lv.x, lv.z));
            // The clamp keeps float rounding just past ±1 from making asin return NaN.
            headPitch = (float) Math.toDegrees(Math.asin(Mth.clamp(-lv.y, -1f, 1f)));
        }
        // undo LivingEntityRenderer's own 180-bodyRot yaw, then apply the tilt
        ps.rotateDegrees(Axis.YP, -(180f - s.bodyRot));
        ps.rotate(Q);
        // then yaw within the tilted frame
        ps.rotateDegrees(Axis.YP, 180f - headYaw);
        // the head is now only pitched relative to the body
        s.yRot = 0f;
        s.xRot = headPitch;
    }
}
