package com.milelor.fwip.client.absurd.worldseam;

import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.portal.PortalEngineClient;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamSkinBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.worldseam.WorldSeamDart;
import com.milelor.fwip.platform.FwipClientHooks;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Client wiring for World Seam: registers its renderers, particles and client lifecycle hooks.
 */
public final class WorldSeamClientSetup {

    private WorldSeamClientSetup() {}

    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;
        PortalEngineClient.register();
        hooks.registerEntityRenderer(WorldSeamDart.SEAM, WorldSeamRenderer::new);
        hooks.registerEntityRenderer(WorldSeamDart.RIFT, SeamRiftRenderer::new);
        // The typed local gives the constructor reference its target type.
        BlockEntityRendererProvider<SeamSkinBlockEntity, SeamSkinRenderer.State> skin = SeamSkinRenderer::new;
        hooks.registerBlockEntityRenderer(WorldSeamDart.SKIN_ENTITY, skin);
        hooks.registerParticleProvider(WorldSeamDart.THREAD, WorldSeamParticles::thread);
        hooks.registerParticleProvider(WorldSeamDart.GLINT, WorldSeamParticles::glint);
        // The flaps simulate on the client tick, not in render frames.
        FwipClient.onClientTick(WorldSeamClient::tick);
        // Logout drops all seam, rift and skin state so none carries into the next world.
        FwipClient.onLogout(() -> { WorldSeamClient.clear(); SeamSkinRenderer.clear(); });
        // Cached faces and skins depend on loaded models, so drop them on reload.
        FwipModels.onReload(() -> { SeamFaces.clear(); SeamSkinRenderer.clear(); });
        WorldSeamSelfTest.init();
    }
}
