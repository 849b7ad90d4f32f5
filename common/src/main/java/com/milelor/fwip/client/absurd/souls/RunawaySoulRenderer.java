/*
 * Draws RunawaySoulEntity by borrowing its host mob's renderer: extractRenderState looks the host
 * up by id or, failing that, builds a client-only entity of the recorded host type, lets the host
 * renderer fill a cached inner state, then overwrites pose, position, light and effects with the
 * soul's own. submit draws living models twice through SoulsDraw, as a tinted translucent body and
 * then a swirl overlay, falls back to the host renderer for anything else, and adds a ribbon cord
 * to a live host. Caches live in the static COPIES map keyed by entity id; tick advances a counter
 * and evicts entries that went unused, and clear empties the map.
 */
package com.milelor.fwip.client.absurd.souls;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.dart.behavior.absurd.souls.RunawaySoulEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws a runaway soul as a translucent, fullbright ghost of its host mob,
 * rendered through the host's own renderer, with a cord back to the living
 * host until the soul fades out in phase 3.
 */
public final class RunawaySoulRenderer extends EntityRenderer<RunawaySoulEntity, RunawaySoulRenderer.State> {

    private static final Identifier SHIMMER = Fwip.id("textures/entity/runaway_soul/shimmer.png");
    private static final Identifier CORD = Fwip.id("textures/entity/runaway_soul/cord.png");
    /** Per-soul render caches, keyed by entity id. Stand-ins are never added to the world. */
    private static final Int2ObjectOpenHashMap<Copy> COPIES = new Int2ObjectOpenHashMap<>();
    /**
     * Advanced only by tick; each copy records the value current when it was last extracted.
     */
    private static int frame;

    /**
     * One entry per soul: the host type it was built for, a lazily made local entity, the inner
     * render state and its renderer, the last use stamp and the fade start tick.
     */
    private static final class Copy {
        final String type;
        @Nullable LivingEntity standIn;
        /** The renderer the cached inner state was created for. */
        @Nullable EntityRenderer<?, ?> renderer;
        @Nullable EntityRenderState inner;
        int lastFrame;
        /**
         * -1 until the soul is first seen fading; it then holds the soul's tickCount at that
         * moment.
         */
        int fadeStart = -1;

        Copy(String type) {
            this.type = type;
        }
    }

    /**
     * A null renderer or inner state makes submit draw nothing for this soul.
     */
    public static final class State extends EntityRenderState {
        @Nullable EntityRenderer<?, ?> renderer;
        @Nullable EntityRenderState inner;
        float alpha = 1.0F;
        float bob;
        /** Host offset relative to the soul; null without a living host or in phase 3. */
        @Nullable Vector3f cordTo;
        /**
         * Height above the soul's origin where the cord starts, bob included.
         */
        float cordFrom;
    }

    public RunawaySoulRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RunawaySoulEntity soul, State state, float partialTicks) {
        super.extractRenderState(soul, state, partialTicks);
        // Cleared up front so that any early return below leaves renderer null and submit skips
        // the soul.
        state.renderer = null;
        state.inner = null;
        state.cordTo = null;

        Copy c = COPIES.get(soul.getId());
        // A copy built for another host type is replaced whole, so a cached entity or state of the
        // wrong type is never reused.
        if (c == null || !c.type.equals(soul.hostType())) {
            // Recycled id or changed host type: start a fresh copy.
            c = new Copy(soul.hostType());
            COPIES.put(soul.getId(), c);
        }
        // Marks the copy as used so tick does not evict it.
        c.lastFrame = frame;

        Entity host = soul.level().getEntity(soul.hostId());
        // A loaded living host is preferred; the local copy is used only when the host is missing
        // or not living.
        LivingEntity source = host instanceof LivingEntity l ? l : standIn(soul, c);
        if (source == null) return;
        // Raw types let the host's renderer be called with whatever entity and state classes it
        // uses.
        EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(source);
        if (renderer == null) return;

        // Recreate the inner state whenever the renderer changes.
        if (c.inner == null || c.renderer != renderer) {
            c.renderer = renderer;
            c.inner = renderer.createRenderState();
        }
        EntityRenderState inner = c.inner;
        // If the host renderer throws, state.renderer stays null and nothing is drawn this frame.
        try {
            renderer.extractRenderState(source, inner, partialTicks);
        } catch (RuntimeException e) {
            return;
        }

        // Override the host's pose and animation with the soul's own.
        float age = soul.tickCount + partialTicks;
        // Limbs cycle at 0.6 per tick of soul age rather than from real movement, and with head
        // yaw and pitch zeroed the model faces along the soul's body yaw.
        if (inner instanceof LivingEntityRenderState ls) {
            float yaw = Mth.rotLerp(partialTicks, soul.yRotO, soul.getYRot());
            ls.bodyRot = yaw;
            ls.yRot = 0;
            ls.xRot = 0;
            ls.walkAnimationPos = age * 0.6F;
            // Slower gait while returning.
            ls.walkAnimationSpeed = soul.isReturning() ? 0.2F : 0.7F;
            ls.hasRedOverlay = false;
            ls.deathTime = 0;
            ls.isInvisible = false;
            ls.nameTag = null;
            ls.ageInTicks = age;
        }
        // Drop the host's shadow, leash and fire; draw at the soul's position at full brightness.
        inner.shadowPieces.clear();
        inner.shadowRadius = 0;
        inner.leashStates = null;
        inner.displayFireAnimation = false;
        // Position comes from the soul's own extracted state, not from the host.
        inner.x = state.x;
        inner.y = state.y;
        inner.z = state.z;
        inner.lightCoords = 15728880;

        // Clear any custom visual on the reused inner state so the plain model is drawn.
        if (inner instanceof FwipRenderStateHolder holder) holder.fwip$setVisual(null);

        // Fades in over the first 8 ticks of age and out over 20 ticks from the first fading tick
        // seen: at age 4 "in" is 0.5, and 10 ticks into fading "out" is 0.5, giving alpha 0.25 if
        // both apply.
        float in = Mth.clamp(age / 8.0F, 0.0F, 1.0F);
        float out = 1.0F;
        if (soul.phase() == RunawaySoulEntity.FADING) {
            if (c.fadeStart < 0) c.fadeStart = soul.tickCount;
            float t = (soul.tickCount - c.fadeStart + partialTicks) / 20.0F;
            out = 1.0F - Mth.clamp(t, 0.0F, 1.0F);
        }
        state.alpha = in * out;
        // Bob swings up to 0.08 blocks each way, with a period of about 42 ticks.
        state.bob = Mth.sin(age * 0.15F) * 0.08F;
        state.renderer = renderer;
        state.inner = inner;

        // Only a live host that is not fading gets a cord; the local copy never does.
        if (host instanceof LivingEntity body && soul.phase() != RunawaySoulEntity.FADING) {
            // Both cord ends sit at 60% of their entity's height; cordTo is the vector from the
            // soul's point to the host's point.
            Vec3 b = body.getPosition(partialTicks).add(0, body.getBbHeight() * 0.6, 0);
            Vec3 s = soul.getPosition(partialTicks).add(0, soul.getBbHeight() * 0.6 + state.bob, 0);
            state.cordTo = new Vector3f((float) (b.x - s.x), (float) (b.y - s.y), (float) (b.z - s.z));
            state.cordFrom = soul.getBbHeight() * 0.6F + state.bob;
        }
    }

    /**
     * Returns the cached local entity, synced to the soul, or makes one from the stored type id;
     * an unknown id, a failing create or a non-living result returns null and leaves standIn
     * unset, so creation is tried again on the next extraction.
     */
    private static @Nullable LivingEntity standIn(RunawaySoulEntity soul, Copy c) {
        if (c.standIn != null) return syncStandIn(soul, c.standIn);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(c.type)).orElse(null);
        if (type == null) return null;
        Entity e;
        try {
            e = type.create(soul.level(), EntitySpawnReason.LOAD);
        } catch (RuntimeException ex) {
            // Skip mobs that cannot be created on the client.
            return null;
        }
        if (e instanceof LivingEntity living) {
            living.setSilent(true);
            c.standIn = living;
            return syncStandIn(soul, living);
        }
        return null;
    }

    /**
     * Copies both current and previous position and rotation so the host renderer's partial-tick
     * interpolation lands on the soul, and copies tickCount so age-driven animation matches.
     */
    private static LivingEntity syncStandIn(RunawaySoulEntity soul, LivingEntity d) {
        d.setPos(soul.getX(), soul.getY(), soul.getZ());
        d.xOld = soul.xOld;
        d.yOld = soul.yOld;
        d.zOld = soul.zOld;
        d.setYRot(soul.getYRot());
        d.yRotO = soul.yRotO;
        d.yBodyRot = d.yBodyRotO = soul.getYRot();
        d.yHeadRot = d.yHeadRotO = soul.getYRot();
        d.tickCount = soul.tickCount;
        return d;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        EntityRenderer renderer = state.renderer;
        EntityRenderState inner = state.inner;
        // Below 0.01 alpha the soul is skipped, which covers the tail end of the fade.
        if (renderer == null || inner == null || state.alpha <= 0.01F) return;

        poseStack.pushPose();
        poseStack.translate(0.0F, state.bob, 0.0F);
        // Body alpha peaks at 170 of 255; at alpha 0.5 it is 85.
        int a = Mth.floor(170 * state.alpha);
        if (renderer instanceof LivingEntityRenderer lr
                && inner instanceof LivingEntityRenderState ls) {
            RenderType body = RenderTypes.entityTranslucent(lr.getTextureLocation(ls));
            // Translucent blue-white body.
            SoulsDraw.model(lr, ls, poseStack, collector, body, 15728880,
                    OverlayTexture.pack(0.55F, false), ARGB.color(a, 150, 240, 255));
            // Scrolling shimmer over the same mesh.
            float t = ls.ageInTicks;
            SoulsDraw.model(lr, ls, poseStack, collector,
                    RenderTypes.energySwirl(SHIMMER, t * 0.01F % 1.0F, t * 0.017F % 1.0F),
                    15728880, OverlayTexture.NO_OVERLAY,
                    ARGB.color(Mth.floor(200 * state.alpha), 128, 128, 128));
        } else {
            // Renderers that are not living-model renderers get the state marked invisible and are
            // submitted directly, with their exceptions swallowed.
            inner.isInvisible = true;
            try {
                renderer.submit(inner, poseStack, collector, camera);
            } catch (RuntimeException ignored) {
                // A broken host renderer must not break the rest of the frame.
            }
        }
        poseStack.popPose();

        // The pose was popped above, so both cord ends are relative to the soul's origin; cordFrom
        // is added to cordTo to lift it from the soul's cord point into that space.
        if (state.cordTo != null) {
            Vector3f from = new Vector3f(0.0F, state.cordFrom, 0.0F);
            Vector3f to = new Vector3f(state.cordTo.x, state.cordTo.y + state.cordFrom, state.cordTo.z);
            float len = to.distance(from);
            // The integer argument is twice the length in blocks, at least 4, and the float before
            // it grows 0.06 per block up to 0.8: for a length of 5 they are 10 and 0.3.
            SoulsDraw.ribbon(poseStack, collector, RenderTypes.entityTranslucent(CORD),
                    from, to, 0.08F, Math.min(0.8F, len * 0.06F), Math.max(4, (int) (len * 2)),
                    ARGB.color(Mth.floor(160 * state.alpha), 255, 255, 255), 15728880, 1.0F);
        }
    }

    @Override
    protected boolean affectedByCulling(RunawaySoulEntity soul) {
        // Never culled, so the soul is still drawn when its own box is out of view.
        return false;
    }

    /**
     * Evicts entries whose last use is more than 100 calls old: one stamped at 50 is removed when
     * frame reaches 151.
     */
    static void tick() {
        frame++;
        if (COPIES.isEmpty()) return;
        // Drop copies not rendered for more than 100 frames.
        COPIES.int2ObjectEntrySet().removeIf(e -> frame - e.getValue().lastFrame > 100);
    }

    /**
     * Drops every cache entry, including the local entities, at once.
     */
    static void clear() {
        COPIES.clear();
    }
}
