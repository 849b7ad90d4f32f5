/*
 * Wires the dungeon client once at startup. It routes view payloads to BellyClientState and
 * registers the mouth layer, block entity renderers, entity renderers, particle providers, HUD
 * layers, and the pose and camera hooks. It then chains the per-tick updates and the logout resets
 * for the client-side state holders. The tick and logout bodies run in the order written, with
 * BellyTransitClient last in both.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyContent;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyHeartBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyRollerBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyViewBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyViewPayload;
import com.milelor.fwip.platform.FwipClientHooks;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;

public final class DungeonBellyClient {
    private DungeonBellyClient() {
    }

    public static void init() {
        var hooks = FwipClientHooks.INSTANCE;

        // Incoming view payloads are passed to BellyClientState.handle on the client side.
        BellyViewPayload.setClientHandler(BellyClientState::handle);

        hooks.addLayerToEveryLivingRenderer(MouthLayer::create);
        BlockEntityRendererProvider<BellyViewBlockEntity, BellyWindowRenderer.State> window = BellyWindowRenderer::new;
        BlockEntityRendererProvider<BellyHeartBlockEntity, BellyHeartRenderer.State> heart = BellyHeartRenderer::new;
        BlockEntityRendererProvider<BellyRollerBlockEntity, BellyRollerRenderer.State> roller = BellyRollerRenderer::new;
        // One provider serves both the exit and throat block entities; BellyWindowRenderer tells
        // the two apart from the block state.
        hooks.registerBlockEntityRenderer(BellyContent.EXIT_ENTITY, window);
        hooks.registerBlockEntityRenderer(BellyContent.THROAT_ENTITY, window);
        hooks.registerBlockEntityRenderer(BellyContent.HEART_ENTITY, heart);
        hooks.registerBlockEntityRenderer(BellyContent.ROLLER_ENTITY, roller);
        hooks.registerEntityRenderer(BellyContent.MITE, BellyMiteRenderer::new);
        // Invisible hitbox entity: its renderer draws nothing.
        hooks.registerEntityRenderer(BellyContent.HEART_HITBOX, NoopRenderer::new);
        hooks.registerParticleProvider(BellyContent.KEY_SPARK, BellyParticles::spark);
        hooks.registerParticleProvider(BellyContent.BREATH, BellyParticles::breath);
        hooks.registerParticleProvider(BellyContent.ACID_BUBBLE, BellyParticles::bubble);
        hooks.registerParticleProvider(BellyContent.PUFF, BellyParticles::puff);
        hooks.registerHudLayer(Fwip.id("belly_flash"), BellyEffects::flashHud);
        hooks.registerHudLayerUnder(Fwip.id("belly_transit"), BellyEffects::transitHud);
        BellyEffects.registerFx();

        ModelPoseHooks.addPartPose(BellyEffects::gulpPose);
        ModelPoseHooks.addBodyTransform(BellyEffects::flinchBody);
        FwipClient.addCameraModifier(BellyEffects::camera);

        // BellyTransitClient.tick measures ages against BellyClientState.clientTicks and runs
        // after BellyClientState.tick in the same callback.
        FwipClient.onClientTick(mc -> {
            BellyClientState.tick(mc);
            BellyEffects.tick(mc);
            BellyTransitClient.tick(mc);
        });
        // Clearing all four holders keeps cells, pictures, effects or a pending loading-screen
        // skip from carrying over into the next session.
        FwipClient.onLogout(() -> {
            BellyClientState.clear();
            BellyViews.clear();
            BellyEffects.clear();
            BellyTransitClient.clear();
        });

        BellySelfTest.init();
    }
}
