/*
 * Registers the stage renderers, particle providers, cosmetics layer, pose and bone hooks and FX
 * handlers, then keeps the client-side stage state in three maps: views by stage entity id, a
 * reverse index from performer id to view, and member dummies by negative id. view() creates or
 * replaces a view on demand. Each client tick drops views whose entity is gone, removed or
 * replaced, ticks the rest, and then ticks the cosmetics. Logging out, or a tick with no level,
 * disposes every view and empties all maps.
 */
package com.milelor.fwip.client.absurd.stagefright;

import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.client.stuck.BoneProviders;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageEntities;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageEntity;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageFx;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageParticles;
import com.milelor.fwip.platform.FwipClientHooks;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** Client bootstrap. Owns the per-stage views, the invisible "members" and the tick lifecycle;
 *  FX/hooks are registered here and delegate into {@link StageView}. */
public final class StageClient {
    private StageClient() {}

    /**
     * Keyed by stage entity id; each view's stage field is the exact entity instance it was built
     * for, which the tick checks by identity.
     */
    private static final Int2ObjectMap<StageView> VIEWS = new Int2ObjectOpenHashMap<>();
    /**
     * Reverse index filled only through performerChanged; it can hold fewer entries than VIEWS
     * when a view has no performer.
     */
    private static final Int2ObjectMap<StageView> BY_PERFORMER = new Int2ObjectOpenHashMap<>();

    public static void init() {
        FwipClientHooks h = FwipClientHooks.INSTANCE;
        h.registerEntityRenderer(StageEntities.STAGE, StageRenderer::new);
        h.registerEntityRenderer(StageEntities.TOMATO, StageTomatoRenderer::new);
        h.registerParticleProvider(StageParticles.ROSE, StageParticlesClient.RoseProvider::new);
        h.registerParticleProvider(StageParticles.JUICE, StageParticlesClient.JuiceProvider::new);
        h.registerParticleProvider(StageParticles.DUST, StageParticlesClient.DustProvider::new);
        // Cosmetics layer on every living entity renderer.
        h.addLayerToEveryLivingRenderer(StageCosmeticsLayer::create);
        ModelPoseHooks.addBodyTransform(StagePoses::bodyTransform);
        ModelPoseHooks.addPartPose(StagePoses::partPose);
        BoneProviders.addAttachmentSource(StageCosmeticsLayer::collectGeckoAttachments);

        ClientFx.register(StageFx.SPLAT_MOB, StageCosmetics::splatOnMob);
        // FX naming a stage with no view yet are dropped; only view() creates views, so these
        // handlers never allocate one.
        ClientFx.register(StageFx.SLAM_CRACK, (level, fx) -> {
            StageView v = VIEWS.get(fx.entityA());
            if (v != null) v.crack(fx.pos(), fx.vec().x, fx.data());
        });
        ClientFx.register(StageFx.BOUQUET, (level, fx) -> {
            StageView v = VIEWS.get(fx.entityA());
            if (v != null) v.bouquet(level, fx.entityB(), fx.data());
        });

        FwipClient.onClientTick(StageClient::tick);
        FwipClient.onLogout(StageClient::clear);
        StageSelfTest.init();
    }

    // ---- views ----

    static StageView view(StageEntity stage) {
        StageView v = VIEWS.get(stage.getId());
        // A view is replaced when the id now maps to a different entity instance, so a stage
        // re-added under the same id starts fresh; the old view is disposed before being
        // overwritten.
        if (v == null || v.stage != stage) {
            if (v != null) v.dispose();
            v = new StageView(stage);
            VIEWS.put(stage.getId(), v);
        }
        return v;
    }

    static @Nullable StageView ofPerformer(int performerId) {
        // An empty index short-circuits to null without a hash lookup, which is the common case
        // when no stage has a performer.
        return BY_PERFORMER.isEmpty() ? null : BY_PERFORMER.get(performerId);
    }

    /** Maintain the reverse perf → stage index (called when a view's performerId changes). */
    static void performerChanged(StageView v, int oldId, int newId) {
        // The old key is removed only while it still points at this view, so a performer id
        // already taken over by another view keeps that mapping; negative ids are skipped on both
        // sides.
        if (oldId >= 0 && BY_PERFORMER.get(oldId) == v) BY_PERFORMER.remove(oldId);
        if (newId >= 0) BY_PERFORMER.put(newId, v);
    }

    // ---- tick ----

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            // Clears once when the level goes away; later level-less ticks find VIEWS empty and do
            // nothing.
            if (!VIEWS.isEmpty()) clear();
            return;
        }
        if (!VIEWS.isEmpty()) {
            // An explicit iterator lets stale views be removed during the loop through
            // it.remove().
            ObjectIterator<Int2ObjectMap.Entry<StageView>> it = VIEWS.int2ObjectEntrySet().iterator();
            while (it.hasNext()) {
                StageView v = it.next().getValue();
                Entity e = level.getEntity(v.stageId);
                // Identity, not just id: a different entity under the same id, a missing entity or
                // a removed stage all end the view.
                if (e == v.stage && !v.stage.isRemoved()) {
                    v.tick(mc, level);
                } else {
                    v.dispose();
                    it.remove();
                }
            }
        }
        // Runs even with no views, so splats, cloth and trails keep updating and expiring on their
        // own.
        StageCosmetics.tick(mc, level); // splats, cloth physics, cosmetic trails
    }

    // ---- invisible "members" ----

    private static final Int2ObjectMap<StageView.Member> MEMBERS = new Int2ObjectOpenHashMap<>();

    static void registerMember(StageView.Member m, StageView v) {
        // A second member with the same dummy id replaces the first in the map.
        MEMBERS.put(m.dummyId, m);
    }

    static void unregisterMember(StageView.Member m) {
        MEMBERS.remove(m.dummyId);
    }

    /** Member dummies use negative entity ids. */
    static StageView.@Nullable Member member(int dummyId) {
        // Non-negative ids return null at once, so real entity ids never hit the member map.
        return dummyId < 0 && !MEMBERS.isEmpty() ? MEMBERS.get(dummyId) : null;
    }

    /** Drops the view from the reverse performer index if it is still registered there. */
    static void forget(StageView v) {
        // Same ownership guard as performerChanged: a performer id claimed by another view is left
        // alone.
        if (v.performerId >= 0 && BY_PERFORMER.get(v.performerId) == v) BY_PERFORMER.remove(v.performerId);
    }

    private static void clear() {
        // Views are disposed before the maps are emptied so each one runs its own teardown.
        for (StageView v : VIEWS.values()) v.dispose();
        VIEWS.clear();
        BY_PERFORMER.clear();
        MEMBERS.clear();
        StageCosmetics.clear();
    }

    /** Iteration over active views. */
    static Iterable<StageView> views() { return VIEWS.values(); }
}
