/*
 * Registers this package's entity renderers, particle providers and HUD layer through the platform
 * hooks, then attaches a per-tick pass and a logout pass to the client. Each tick reads the
 * level's game time once and passes that value to the time-based hooks. Logout empties the
 * per-world stores those hooks prune.
 */
package com.milelor.fwip.client.absurd.meta;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.meta.AbsurdMeta;
import com.milelor.fwip.dart.behavior.absurd.meta.MetaParticles;
import com.milelor.fwip.platform.FwipClientHooks;

import net.minecraft.client.Minecraft;

/**
 * Client wiring for the absurd meta effects: entity renderers, particle
 * providers, the HUD layer, and the per-tick and logout hooks.
 */
public final class MetaClient {
    private MetaClient() {}

    public static void init() {
        var h = FwipClientHooks.INSTANCE;
        h.registerEntityRenderer(AbsurdMeta.HEALTH_BAR, HealthBarRenderer::new);
        h.registerEntityRenderer(AbsurdMeta.ORGAN_CLOUD, OrganCloudRenderer::new);
        h.registerEntityRenderer(AbsurdMeta.MINI_THUNDERCLOUD, MiniThundercloudRenderer::new);
        h.registerEntityRenderer(AbsurdMeta.MINI_TORNADO, MiniTornadoRenderer::new);
        h.registerEntityRenderer(AbsurdMeta.GHOST, GhostRenderer::new);
        h.registerEntityRenderer(AbsurdMeta.GHOST_TARGET, GhostTargetRenderer::new);
        h.registerParticleProvider(MetaParticles.AUDITION_OMEN, MetaParticleProviders::omen);
        h.registerParticleProvider(MetaParticles.BAR_SHARD, MetaParticleProviders::shard);
        h.registerParticleProvider(MetaParticles.ORGAN_SNOW, MetaParticleProviders::snow);
        h.registerParticleProvider(MetaParticles.ORGAN_WIND, MetaParticleProviders::wind);
        h.registerParticleProvider(MetaParticles.UB_QUILL, MetaParticleProviders::quill);
        h.registerParticleProvider(MetaParticles.GHOST_WISP, MetaParticleProviders::wisp);
        // the favour tracker, drawn as a HUD layer
        h.registerHudLayer(Fwip.id("unfinished_business_tracker"),
            FavourHud::hud);
        MetaPoses.init();
        FwipClient.onClientTick(MetaClient::tick);
        FwipClient.onLogout(MetaClient::clear);
        AbsurdMetaSelfTest.init();
    }

    private static void tick(Minecraft mc) {
        // With no level there is no game time to read, so every hook is skipped for that tick,
        // including FavourHud.tick.
        if (mc.level == null) return;
        // Read once so every hook in this tick sees the same value; HealthBarRenderer.tick, for
        // example, prunes vanished bars only when this value is a multiple of 100.
        long now = mc.level.getGameTime();
        HealthBarRenderer.tick(now);
        OrganCloudRenderer.tick(now);
        MiniThundercloudRenderer.tick(now);
        GhostTargetRenderer.tick(now);
        GhostRenderer.tick();
        MetaPoses.tick(now);
        FavourHud.tick(mc);
    }

    /** On logout: drops all client-side per-world state held by the renderers, poses and HUD. */
    private static void clear() {
        // This empties the chunk and last-seen chip maps, so if a bar id is reused in the next
        // world it has no seen count. With the count defaulting to -1, that bar spawns no chunks
        // when it is first seen.
        HealthBarRenderer.clear();
        OrganCloudRenderer.clear();
        MiniThundercloudRenderer.clear();
        GhostTargetRenderer.clear();
        GhostRenderer.clear();
        MetaPoses.clear();
        FavourHud.clear();
    }
}
