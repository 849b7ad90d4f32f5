package com.milelor.fwip.client.absurd.items;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelPoseHooks;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/** Body squash-and-stretch for the food chain: a gulp shrinks the swallower to the given ratio and
 *  springs it back, a synced rumble wobbles it, and a burst squashes it briefly. Applied through the
 *  body transform hook, keyed by entity id. */
final class FoodChainClient {
    private FoodChainClient() {}

    private record Gulp(long start, float ratio) {}

    private static final Int2ObjectOpenHashMap<Gulp> GULPS = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectOpenHashMap<Long> BURSTS = new Int2ObjectOpenHashMap<>();
    /**
     * Durations in game ticks.
     */
    static final int GULP_TICKS = 14, RUMBLE_TICKS = 16, BURST_TICKS = 10;

    static void init() {
        ModelPoseHooks.addBodyTransform(FoodChainClient::transform);
    }

    static void gulp(int host, long now, int ratioMilli) {
        // Stored ratio is thousandths, clamped to 0.2..1. For example, 500 gives 0.5 and 0 gives
        // 0.2.
        GULPS.put(host, new Gulp(now, Mth.clamp(ratioMilli / 1000f, 0.2f, 1f)));
    }

    static void burst(int host, long now) { BURSTS.put(host, (Long) now); }

    static void tick(long now) {
        // Entries outlive their animation by 2 ticks before being dropped.
        if (!GULPS.isEmpty()) GULPS.int2ObjectEntrySet().removeIf(e -> now - e.getValue().start() > GULP_TICKS + 2);
        if (!BURSTS.isEmpty()) BURSTS.int2ObjectEntrySet().removeIf(e -> now - e.getValue() > BURST_TICKS + 2);
    }


    static void clear() {
        GULPS.clear();
        BURSTS.clear();
    }

    private static void transform(LivingEntityRenderState state, @Nullable EntityVisual v, PoseStack ps) {
        if (v == null) return;
        boolean any = !GULPS.isEmpty() || !BURSTS.isEmpty();
        int rumble = ClientState.visual(v.id, "fwip:food_chain_rumble");
        // Fast exit when no gulp, burst or rumble could apply.
        if (!any && rumble == 0) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        double now = level.getGameTime() + (double) v.partialTick;
        float sx = 1, sy = 1;
        Gulp g = GULPS.isEmpty() ? null : GULPS.get(v.id);
        if (g != null) {
            float t = (float) (now - g.start());
            if (t >= 0 && t < GULP_TICKS) {
                if (t < 3f) { // swallow: squash at the gulp ratio
                    float q = Ease.bump(t / 3f);
                    // For the first 3 ticks, the body is shrunk to the ratio, up to 12% wider and
                    // 14% shorter at the bump.
                    sx *= g.ratio() * (1f + 0.12f * q);
                    sy *= g.ratio() * (1f - 0.14f * q);
                } else { // settle: spring back to full size
                    // Over the remaining 11 ticks, the size springs from the ratio back to 1 with
                    // overshoot.
                    float e = Ease.outBack(Ease.clamp01((t - 3f) / (GULP_TICKS - 3f)), 2.4f);
                    float r = Mth.lerp(e, g.ratio(), 1f);
                    sx *= r;
                    sy *= r;
                }
            }
        }
        /* Rumble: the synced value is the start tick + 1, wrapped to 30 bits; rebuild the full tick
           from the current game time's upper bits. */
        if (rumble != 0) {
            // Example: game time 0x40000005 and synced value 3 give start 2 plus upper bits
            // 0x40000000, so t = 3 + partial tick.
            float t = (float) ((now - ((rumble - 1) & 0x3FFFFFFF)) - (level.getGameTime() & ~0x3FFFFFFFL));
            if (t >= 0 && t < RUMBLE_TICKS) {
                float fade = 1f - t / RUMBLE_TICKS;
                float wob = Mth.sin(t * 1.9f) * 0.06f * fade;
                sx *= 1f + wob;
                sy *= 1f - wob * 0.6f;
            }
        }
        Long b = BURSTS.isEmpty() ? null : BURSTS.get(v.id);
        if (b != null) {
            float t = (float) (now - b);
            if (t >= 0 && t < BURST_TICKS) {
                float q = Ease.impactSquash(t / BURST_TICKS);
                sx *= 1f + 0.25f * q;
                sy *= 1f - 0.22f * q;
            }
        }
        // Z follows X so the body's horizontal cross-section scales evenly. An unchanged scale is
        // skipped.
        if (sx != 1f || sy != 1f) ps.scale(sx, sy, sx);
    }

}
