/*
 * Registers the client-side renderers, particle providers, HUD layer and FX handlers for the
 * Absurd Items content, then drives a small set of timed particle streams from the client tick. FX
 * payloads arrive through ClientFx handlers, which either forward them to FoodChainClient and
 * CritterHopClient or queue a Stream in the static STREAMS list. Each client tick reads the
 * current game time, advances the other client modules, and draws every live stream. Logging out
 * clears STREAMS and the other modules' state together.
 */
package com.milelor.fwip.client.absurd.items;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.items.AbsurdItems;
import com.milelor.fwip.dart.behavior.absurd.items.BankCounterEntity;
import com.milelor.fwip.dart.behavior.absurd.items.FoodChainDart;
import com.milelor.fwip.dart.behavior.absurd.items.InventoryEcosystemDart;
import com.milelor.fwip.dart.behavior.absurd.items.ItemsParticles;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipClientHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Client-only wiring for the Absurd Items content: renderers,
 *  particles, the HUD layer, and the FX streams (the food-chain creature
 *  scenes live in {@link FoodChainClient}). */
public final class ItemsClient {
    private ItemsClient() {}

    /** Particle stream from a point to an entity, lasting a fixed number of ticks. */
    private record Stream(Vec3 from, int to, long start, int ticks) {}

    /**
     * Streams currently being drawn, shared by the FX_STREAM handler that appends to it and the
     * tick that prunes and draws it; both run on the client tick path, not concurrently.
     */
    private static final List<Stream> STREAMS = new ArrayList<>();

    public static void init() {
        FwipClientHooks h = FwipClientHooks.INSTANCE;

        h.registerEntityRenderer(AbsurdItems.LOOT_GOBLIN, LootGoblinRenderer::new);
        h.registerEntityRenderer(AbsurdItems.BANK_COUNTER, BankCounterRenderer::new);
        // Sound Tax renderers.
        h.registerEntityRenderer(AbsurdItems.PERCUSSION_CUBE, SoundTaxRenderers.Cube::new);
        h.registerEntityRenderer(AbsurdItems.SOUND_SPIKE, SoundTaxRenderers.Spike::new);
        h.registerEntityRenderer(AbsurdItems.FLOATING_NOTE, SoundTaxRenderers.Note::new);
        h.registerEntityRenderer(AbsurdItems.RINGING_SPHERE, SoundTaxRenderers.Sphere::new);

        // Simple particle types.
        h.registerParticleProvider(ItemsParticles.FOOD_CRUMB, ItemsParticleProviders::crumb);
        h.registerParticleProvider(ItemsParticles.POCKET_SPARKLE, ItemsParticleProviders::sparkle);
        h.registerParticleProvider(ItemsParticles.GOBLIN_GLINT, ItemsParticleProviders::glint);
        h.registerParticleProvider(ItemsParticles.BANK_COIN, ItemsParticleProviders::coin);
        h.registerParticleProvider(ItemsParticles.TAX_WAVE, ItemsParticleProviders::wave);

        h.registerHudLayer(Fwip.id("pocket_critter_hop"), CritterHopClient::drawHud);

        // Food Chain — the scene code lives in FoodChainClient.
        FoodChainClient.init();
        ClientFx.register(FoodChainDart.FX_GULP, (level, fx) ->
                FoodChainClient.gulp(fx.entityA(), level.getGameTime(), fx.data()));
        ClientFx.register(FoodChainDart.FX_BURST, (level, fx) ->
                FoodChainClient.burst(fx.entityA(), level.getGameTime()));

        // Inventory Ecosystem — teleporting particle stream.
        ClientFx.register(InventoryEcosystemDart.FX_STREAM, (level, fx) -> {
            // Caps live streams at 32; a stream FX arriving while 32 are active is dropped, not
            // queued.
            if (STREAMS.size() < 32) {
                // The duration is floored at 1 so the progress division in streams never divides
                // by zero when the payload's data is 0 or negative.
                STREAMS.add(new Stream(fx.pos(), fx.entityB(), level.getGameTime(), Math.max(1, fx.data())));
            }
        });
        ClientFx.register(InventoryEcosystemDart.FX_HOP, (level, fx) ->
                CritterHopClient.hopped(level.getGameTime(), fx.data()));
        ClientFx.register(InventoryEcosystemDart.FX_EAT, (level, fx) ->
                CritterHopClient.ate(level.getGameTime(), fx.data()));

        // Bank Counter — withdrawals burst coins along the payload's direction.
        ClientFx.register(BankCounterEntity.FX_WITHDRAW, ItemsClient::withdrawBurst);

        // Tick and logout hooks are registered last, after every handler that fills the state they
        // advance and clear.
        FwipClient.onClientTick(ItemsClient::tick);
        FwipClient.onLogout(ItemsClient::clear);

        // Absurd Items self-test.
        AbsurdItemsSelfTest.init();
    }

    // -- client state ticking --

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // No level means no world to draw into, so nothing is advanced.
        if (level == null) return;
        long now = level.getGameTime();
        FoodChainClient.tick(now);
        SoundTaxRenderers.Sphere.tick();
        if (!STREAMS.isEmpty()) streams(level, now);
    }

    private static void streams(ClientLevel level, long now) {
        // A stream is kept while its age is at most ticks, so it draws ticks+1 times; at age ==
        // ticks its progress is 1 and the sparkles sit on the target.
        STREAMS.removeIf(s -> now - s.start() > s.ticks());
        RandomSource r = level.getRandom();
        for (Stream s : STREAMS) {
            Entity to = level.getEntity(s.to());
            // A target that is not loaded skips drawing this tick, but the stream stays until it
            // expires, so it can resume if the entity reappears.
            if (to == null) continue;
            Vec3 end = to.position().add(0, to.getBbHeight() * 0.45, 0);
            // Progress t runs 0 to 1 over the duration; the ease-out e = 1-(1-t)² makes the motion
            // fast at first and slow near the target, e.g. ticks=20, age 10: t=0.5, e=0.75.
            float t = Math.min(1, (float) (now - s.start()) / s.ticks());
            float e = 1f - (1f - t) * (1f - t);
            // The sine adds an arc peaking 1.5 blocks above the straight line at e=0.5; at e=0.75
            // it is 1.5·sin(0.75π) ≈ 1.06, and it returns to zero at both ends.
            Vec3 p = s.from().lerp(end, e).add(0, Math.sin(e * Math.PI) * 1.5, 0);
            // Three sparkles per stream per tick, each jittered up to ±0.125 on every axis.
            for (int i = 0; i < 3; i++) {
                level.addParticle(ItemsParticles.POCKET_SPARKLE.get(),
                        p.x + (r.nextDouble() - 0.5) * 0.25,
                        p.y + (r.nextDouble() - 0.5) * 0.25,
                        p.z + (r.nextDouble() - 0.5) * 0.25, 0, 0, 0);
            }
        }
    }

    private static void withdrawBurst(ClientLevel level, DartFxPayload fx) {
        Vec3 dir = fx.vec();
        RandomSource r = level.getRandom();
        // Coin count is the payload's data divided by 10, clamped to 6..40: data 250 gives 25,
        // data 30 gives 6, data 1000 gives 40.
        int coins = Math.min(40, Math.max(6, fx.data() / 10));
        for (int i = 0; i < coins; i++) {
            // Horizontal speed along the payload direction ranges 0.2 to 0.55, plus ±0.1 jitter;
            // the upward speed ignores dir.y and stays 0.2 to 0.45, before Coin adds its own
            // upward kick.
            double sp = 0.2 + r.nextDouble() * 0.35;
            level.addParticle(ItemsParticles.BANK_COIN.get(),
                    fx.pos().x, fx.pos().y, fx.pos().z,
                    dir.x * sp + (r.nextDouble() - 0.5) * 0.2,
                    0.2 + r.nextDouble() * 0.25,
                    dir.z * sp + (r.nextDouble() - 0.5) * 0.2);
        }
    }

    /**
     * Resets every piece of client state this class drives, so streams and scenes tied to entity
     * ids from the previous world cannot carry over.
     */
    private static void clear() {
        STREAMS.clear();
        FoodChainClient.clear();
        CritterHopClient.clear();
        SoundTaxRenderers.Sphere.clear();
    }
}
