/*
 * Registers the client side of the motion content: entity renderers, particle providers, render
 * layers, a HUD layer and a special photograph item renderer, then starts the door-dash poses and
 * takeover, perspective, photo and pose subsystems and the self-tests. Two client-tick handlers
 * are added, one for door-dash effects and one that, while a level is loaded, ticks photos and
 * puffs locomotive smoke. On logout the photo, pose, door-dash pose and big-entity client state is
 * cleared.
 */
package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.portal.PortalEngineClient;
import com.milelor.fwip.dart.behavior.absurd.motion.AbsurdMotion;
import com.milelor.fwip.dart.behavior.absurd.motion.CameraDart;
import com.milelor.fwip.dart.behavior.absurd.motion.MotionParticles;
import com.milelor.fwip.dart.behavior.absurd.motion.TrainDart;
import com.milelor.fwip.entity.BigEntities;
import com.milelor.fwip.mixin.trap2.client.SpecialModelRenderersAccessor;
import com.milelor.fwip.platform.FwipClientHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client wiring for {@link AbsurdMotion}: renderers, particles, layers, the door
 * dash takeover, photos, and the train's chimney smoke.
 */
public final class MotionClient {

    private MotionClient() {
    }

    public static void init() {
        FwipClientHooks h = FwipClientHooks.INSTANCE;
        PortalEngineClient.register();
        h.registerEntityRenderer(AbsurdMotion.TRACK_MARKER, TrackMarkerRenderer::new);
        h.registerEntityRenderer(AbsurdMotion.WRONG_DOOR, WrongDoorRenderer::new);
        h.registerEntityRenderer(AbsurdMotion.PHOTOGRAPH, PhotographRenderer::new);

        h.registerParticleProvider(MotionParticles.PERSPECTIVE_FRAME, MotionParticleProviders::frame);
        h.registerParticleProvider(MotionParticles.TRAIN_SMOKE, MotionParticleProviders::smoke);
        h.registerParticleProvider(MotionParticles.TRAIN_SPARK, MotionParticleProviders::spark);
        h.registerParticleProvider(MotionParticles.DOOR_PAINT, MotionParticleProviders::paint);
        h.registerParticleProvider(MotionParticles.CAMERA_FLASH, MotionParticleProviders::flash);
        h.registerParticleProvider(MotionParticles.PHOTO_SCRAP, MotionParticleProviders::scrap);
        h.registerParticleProvider(MotionParticles.DASH_DUST, DashParticles::dust);
        h.registerParticleProvider(MotionParticles.DASH_SWEAT, DashParticles::sweat);

        h.addLayerToEveryLivingRenderer(TrainLayer::create);

        // The door dash: layer, poses, takeover and effects.
        h.addLayerToEveryLivingRenderer(DoorDashLayer::create);
        DoorDashPoses.init();
        DoorDashTakeover.init();
        FwipClient.onClientTick(com.milelor.fwip.client.absurd.motion.DoorDashFx::tick);

        h.registerHudLayer(Fwip.id("perspective_viewfinder"), PerspectiveClient::hud);
        // Special item renderer for the photograph.
        SpecialModelRenderersAccessor.fwip$idMapper().put(
                Fwip.id("photograph"),
                PhotographItemRenderer.Unbaked.MAP_CODEC);

        ClientFx.register(CameraDart.FX_CAPTURE,
                (level, fx) -> PhotoClient.captured(level, fx.entityA(), fx.entityB()));

        PerspectiveClient.init();
        PhotoClient.init();
        MotionPoses.init();

        FwipClient.onClientTick(MotionClient::tick);
        // Clears per-world client caches so nothing from one world carries into the next; the
        // takeover hands the player back through its own logout hook, added in
        // DoorDashTakeover.init.
        FwipClient.onLogout(() -> {
            PhotoClient.clear();
            MotionPoses.clear();
            DoorDashPoses.clear();
            BigEntities.clearSide(true);
        });

        // Self-tests and scenes.
        AbsurdMotionSelfTest.init();
        WrongDoorSelfTest.init();
        DoorDashSelfTest.init();
        PerspectiveScrollScene.init();
    }

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // With no level loaded, neither photos nor smoke are ticked.
        if (level == null) {
            return;
        }
        PhotoClient.tick(mc);
        smoke(level);
    }

    /** Puff smoke above every locomotive on its chuff interval. */
    private static void smoke(ClientLevel level) {
        // Clamped to at least 1 so the floorMod below never divides by zero; a configured 0 puffs
        // on every tick.
        int every = Math.max(1, TrainDart.get().chuffInterval.i());
        // Masking to the low 30 bits keeps the cast int non-negative, and the +1 means now is
        // never 0, the value the visual reads as absent.
        int now = (int) (level.getGameTime() & 0x3FFFFFFFL) + 1;
        for (Entity e : level.entitiesForRendering()) {
            // Width, height and body yaw come from LivingEntity, so other entities are skipped.
            if (!(e instanceof LivingEntity living)) {
                continue;
            }
            int stamp = ClientState.visual(e, "fwip:train_loco");
            // A nonzero stamp marks a locomotive; puffs fire at stamp, stamp+every and so on, e.g.
            // now 100, stamp 95, every 5 gives 0 and a puff, while every 4 gives 1 and is skipped.
            // floorMod stays non-negative even if the stamp is ahead of now.
            if (stamp == 0 || Math.floorMod(now - stamp, every) != 0) {
                continue;
            }
            float width = living.getBbWidth();
            float height = living.getBbHeight();
            // Size relative to a 0.9-wide body, clamped: width 0.6 gives about 0.67, width 2.7
            // would give 3.0 and is capped at 1.6.
            float scale = Mth.clamp(width / 0.9F, 0.6F, 1.6F);
            // Pitch 0 gives a horizontal unit vector along the body yaw.
            Vec3 fwd = Vec3.directionFromRotation(0.0F, living.yBodyRot);
            // The chimney sits 18% of the width ahead of centre and 0.45 × scale above the head,
            // e.g. height 1.8 and scale 1 put it 2.25 up.
            Vec3 stack = living.position().add(fwd.scale(width * 0.18)).add(0.0, height + 0.45 * scale, 0.0);
            // Two puffs per chuff, drifting backward against the facing at 0.03, the second rising
            // faster (0.06 against 0.04).
            for (int i = 0; i < 2; i++) {
                level.addParticle(MotionParticles.TRAIN_SMOKE.get(),
                        stack.x, stack.y, stack.z,
                        -fwd.x * 0.03, 0.04 + i * 0.02, -fwd.z * 0.03);
            }
        }
    }
}
