package com.milelor.fwip.client.absurd.souls;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.souls.AbsurdSouls;
import com.milelor.fwip.dart.behavior.absurd.souls.AnimationTheftDart;
import com.milelor.fwip.dart.behavior.absurd.souls.SecondPhaseDart;
import com.milelor.fwip.dart.behavior.absurd.souls.SoulsParticles;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossKit;
import com.milelor.fwip.platform.FwipClientHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Absurd Souls, client half: registers the renderers, particle providers, layers,
 * HUD card and client effects, and ticks the client-only visuals.
 */
public final class SoulsClient {

    private SoulsClient() {}

    /** An in-flight ghost-limb stream, drawn client-only. */
    private record Stream(Vec3 from, int to, Vec3 fallback, long start, int ticks) {}
    /**
     * Filled by the stream effect, drained by streams() and emptied on logout.
     */
    private static final List<Stream> STREAMS = new ArrayList<>();

    public static void init() {
        FwipClientHooks h = FwipClientHooks.INSTANCE;
        h.registerEntityRenderer(AbsurdSouls.RUNAWAY_SOUL, RunawaySoulRenderer::new);

        h.registerEntityRenderer(AbsurdSouls.SECOND_PHASE_ARENA, SecondPhaseArenaRenderer::new);

        h.registerEntityRenderer(BossKit.EXPLOSIVE_EGG, ThrownItemRenderer::new);
        h.registerBlockEntityRenderer(BossKit.TROPHY_ENTITY, TrophyRenderer::new);

        h.registerParticleProvider(SoulsParticles.SOUL_WISP, SoulsParticleProviders::wisp);
        h.registerParticleProvider(SoulsParticles.THEFT_ECHO, SoulsParticleProviders::echo);
        h.registerParticleProvider(SoulsParticles.MIME_SPARKLE, SoulsParticleProviders::sparkle);
        h.registerParticleProvider(SoulsParticles.EVOLUTION_SPARK, SoulsParticleProviders::spark);
        h.registerParticleProvider(SoulsParticles.PHASE_AURA, SoulsParticleProviders::aura);

        h.addLayerToEveryLivingRenderer(SoulsLayer::create);

        // The second-phase title card.
        h.registerHudLayer(Fwip.id("second_phase_title"), (g, delta) -> SecondPhaseClient.hud(g, delta));

        SoulsPoses.init();

        // Animation Theft: a client-simulated stream that flies towards the
        // target's current eyes (or a fallback point if it is gone).
        ClientFx.register(
                AnimationTheftDart.FX_STREAM, (level, fx) -> {
            // At most 64 streams are in flight. Further effects are dropped while the list is
            // full.
            if (STREAMS.size() < 64) {
                // from, target id, fallback end, flight ticks
                STREAMS.add(new Stream(fx.pos(), fx.entityB(), fx.vec(),
                        level.getGameTime(), Math.max(1, fx.data())));
            }
        });
        // A client-side tongue drawn by the layer.
        ClientFx.register(
                AnimationTheftDart.FX_TONGUE, (level, fx) ->
                SoulsLayer.TONGUES.put(fx.entityA(), new SoulsLayer.Tongue(
                        fx.entityB(), fx.pos(), level.getGameTime(), Math.max(2, fx.data()))));
        // The phase transition: shows the title card unless it is switched off.
        ClientFx.register(
                SecondPhaseDart.FX_TITLE, (level, fx) -> {
            // The setting is read on this client at the moment the effect arrives.
            if (SecondPhaseDart.get().showTitleCard.on()) {
                SecondPhaseClient.title(level, fx.entityA());
            }
        });
        FwipClient.onClientTick(SoulsClient::tick);
        // The world is gone: every per-world trail and layer state goes with it.
        FwipClient.onLogout(SoulsClient::clear);
        AbsurdSoulsSelfTest.init();
    }

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Without a world nothing ticks, and streams wait until logout clears them.
        if (level == null) return;
        long now = level.getGameTime();
        RunawaySoulRenderer.tick();
        SoulsLayer.tick(now);
        SoulsPoses.tick(now);
        SecondPhaseClient.tick(mc);
        if (!STREAMS.isEmpty()) streams(level, now);
    }

    /** Draw every live stream: an eased arc with a vertical hump. */
    private static void streams(ClientLevel level, long now) {
        // Expired streams are removed first. A stream is kept through its last tick, where t
        // reaches exactly 1.
        STREAMS.removeIf(s -> now - s.start() > s.ticks());
        for (Stream s : STREAMS) {
            // Follow the target as it moves: the lerp target is its live eye position.
            Entity to = level.getEntity(s.to());
            // Aims 0.3 below the live target's eyes, or at the fallback point when the target is
            // not loaded on this client.
            Vec3 end = to != null ? to.getEyePosition().add(0, -0.3, 0) : s.fallback();
            float t = Math.min(1f, (float) (now - s.start()) / s.ticks());
            // Ease-out: at t 0.5 the stream has covered 75% of the way.
            float e = 1f - (1f - t) * (1f - t);
            // The hump is 1.2 blocks at mid-flight and zero at both ends.
            Vec3 p = s.from().lerp(end, e).add(0, Math.sin(t * Math.PI) * 1.2, 0);
            // Two particles per stream each tick, scattered up to 0.1 blocks on x and z.
            for (int i = 0; i < 2; i++) {
                level.addParticle(SoulsParticles.THEFT_ECHO.get(),
                        p.x + (level.getRandom().nextDouble() - 0.5) * 0.2, p.y,
                        p.z + (level.getRandom().nextDouble() - 0.5) * 0.2,
                        0, 0, 0);
            }
        }
    }

    /** Forget the last world entirely (called on logout). */
    private static void clear() {
        // Clears every per-world client state, including the boss music.
        STREAMS.clear();
        RunawaySoulRenderer.clear();
        SoulsLayer.clear();
        SoulsPoses.clear();
        SecondPhaseClient.clear();
    }
}
