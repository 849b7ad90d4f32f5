package com.milelor.fwip.client.mind;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.mind.FigmentEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * Renders a figment as an invisible copy of another entity type ({@code copyType}). A dummy entity of
 * that type is kept per figment, mirrored from the figment's motion each frame and drawn with its own
 * renderer. The dummy's render state is registered in {@link #SHIMMERING} so that
 * {@link FigmentShimmerLayer} draws its shimmer over it.
 */
public final class FigmentRenderer extends EntityRenderer<FigmentEntity, FigmentRenderer.State> {

    /** The inner render states of figment copies; {@link FigmentShimmerLayer} draws only on these. */
    static final Set<EntityRenderState> SHIMMERING =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** One cached proxy per figment: the type it was created as, the dummy, and the last frame it was drawn. */
    private static final class Copy {
        /**
         * Compared by identity in copyOf to notice that the figment's copyType has changed.
         */
        final EntityType<?> type;
        final LivingEntity dummy;
        @Nullable EntityRenderer<?, ?> renderer;
        @Nullable EntityRenderState inner;
        int lastFrame;

        Copy(final EntityType<?> type, final LivingEntity dummy) {
            this.type = type;
            this.dummy = dummy;
        }
    }

    /**
     * Keyed by the figment's entity id.
     */
    private static final Int2ObjectOpenHashMap<Copy> COPIES = new Int2ObjectOpenHashMap<>();

    /** Advanced once per {@link #tick()}; copies not drawn for a while are dropped. */
    private static int frame;

    public static final class State extends EntityRenderState {
        @Nullable EntityRenderer<?, ?> renderer;
        @Nullable EntityRenderState inner;
    }

    public FigmentRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final FigmentEntity figment, final State state, final float pt) {
        super.extractRenderState(figment, state, pt);
        // Cleared first, so a figment without a usable copy submits nothing instead of a previous
        // frame's inner state.
        state.renderer = null;
        state.inner = null;

        final Copy c = copyOf(figment);
        if (c == null) return;

        // Mirror the figment's own motion state, so the inner renderer animates this dummy as if it were it.
        final LivingEntity d = c.dummy;
        d.setPos(figment.getX(), figment.getY(), figment.getZ());
        // The old position and rotations are copied too, so the inner renderer's partial-tick
        // interpolation matches the figment's.
        d.xOld = figment.xOld;
        d.yOld = figment.yOld;
        d.zOld = figment.zOld;
        d.setYRot(figment.getYRot());
        d.yRotO = figment.yRotO;
        d.setXRot(figment.getXRot());
        d.xRotO = figment.xRotO;
        d.yBodyRot = figment.yBodyRot;
        d.yBodyRotO = figment.yBodyRotO;
        d.yHeadRot = figment.yHeadRot;
        d.yHeadRotO = figment.yHeadRotO;
        d.tickCount = figment.tickCount;
        d.hurtTime = figment.hurtTime;
        d.setOnGround(figment.onGround());
        // Mobs with an attack pose only show it while aggressive.
        if (d instanceof Mob mob) mob.setAggressive(true);

        // Raw type, so the dummy and its render state can be passed to a renderer whose generic
        // types aren't known here.
        EntityRenderer r = c.renderer;
        if (r == null) {
            // Looked up once per copy. A type change builds a new Copy, so a new renderer is
            // fetched.
            r = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(d);
            c.renderer = r;
        }
        if (c.inner == null) {
            // One inner state per copy, reused every frame. The same object is registered, since
            // SHIMMERING matches by identity.
            c.inner = r.createRenderState();
            SHIMMERING.add(c.inner);
        }
        final EntityRenderState inner = c.inner;
        try {
            r.extractRenderState(d, inner, pt);
        } catch (final RuntimeException ex) {
            failed(d.getType(), ex);
            // state.renderer stays null here, so submit() skips this figment.
            return; // nothing is drawn this frame
        }

        // Re-pose the living fields from the figment itself, interpolated at this frame's partial tick.
        if (inner instanceof final LivingEntityRenderState ls) {
            final float headRot = Mth.rotLerp(pt, figment.yHeadRotO, figment.yHeadRot);
            ls.bodyRot = Mth.rotLerp(pt, figment.yBodyRotO, figment.yBodyRot);
            // The living state's yRot is the head relative to the body, wrapped. Head 170 with
            // body -170 gives 340, which wraps to -20.
            ls.yRot = Mth.wrapDegrees(headRot - ls.bodyRot);
            ls.xRot = figment.getXRot(pt);
            ls.walkAnimationPos = figment.walkAnimation.position(pt);
            ls.walkAnimationSpeed = figment.walkAnimation.speed(pt);
            ls.hasRedOverlay = figment.hurtTime > 0;
            ls.isInvisible = true;                         // drawn translucent
            ls.isInvisibleToPlayer = false;
            ls.nameTag = null;
            // Outline and light come from the figment's own state rather than the dummy's.
            ls.outlineColor = state.outlineColor;
            ls.lightCoords = state.lightCoords;
        }
        if (inner instanceof final ArmedEntityRenderState as) {
            // The dummy never swings itself: take the swing from the figment.
            as.currentSwing = figment.getCurrentSwing();
            as.swingAnimation = figment.getSwingAnimation(pt);
        }

        state.renderer = r;
        state.inner = inner;
        // Marks the copy as used, so tick() keeps it.
        c.lastFrame = frame;
    }

    @Override
    public void submit(final State state, final PoseStack poseStack,
            final SubmitNodeCollector collector, final CameraRenderState camera) {
        final EntityRenderer r = state.renderer;
        final EntityRenderState inner = state.inner;
        if (r == null || inner == null) return;
        // The top pose before the inner submit, so that pushes left by a throwing renderer can be
        // popped back to it.
        final PoseStack.Pose top = poseStack.last();
        try {
            r.submit(inner, poseStack, collector, camera);
        } catch (final RuntimeException ex) {
            // A failing inner renderer draws nothing instead of crashing; restore the pose stack
            // in case it was left with unbalanced pushes.
            while (poseStack.last() != top && !poseStack.isEmpty()) poseStack.popPose();
            failed(inner.entityType, ex);
        }
    }

    /** Types already reported as failing, so each is logged only once. */
    private static final Set<Object> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * FAILED only grows, so each type is logged at most once for as long as the class is loaded.
     */
    private static void failed(@Nullable final Object type, final RuntimeException ex) {
        if (type != null && FAILED.add(type)) {
            Fwip.LOGGER.debug("Fwip: could not draw a figment copy of {}: {}", type, ex.toString());
        }
    }

    /** The proxy for this figment's chosen type — created once, reused. Null = no instance was available. */
    private static @Nullable Copy copyOf(final FigmentEntity figment) {
        final EntityType<?> type = figment.copyType();
        Copy c = COPIES.get(figment.getId());
        if (c != null && c.type == type) return c;
        // The old inner state stops shimmering before a new copy is built.
        if (c != null) { // the type changed
            if (c.inner != null) SHIMMERING.remove(c.inner);
            COPIES.remove(figment.getId());
        }
        final Entity e;
        try {
            e = type.create(figment.level(), EntitySpawnReason.LOAD);
        } catch (final RuntimeException ex) {
            return null;
        }
        // Only living entities can be drawn as copies; for any other type the figment draws
        // nothing.
        if (!(e instanceof final LivingEntity living)) return null;
        // Keeps the dummy from making sounds of its own.
        living.setSilent(true);
        c = new Copy(type, living);
        COPIES.put(figment.getId(), c);
        return c;
    }

    /** Called once per client tick: advances the frame clock and drops copies not drawn for a while. */
    static void tick() {
        frame++;
        if (COPIES.isEmpty()) return;
        // Entries are removed through the iterator while iterating.
        for (final ObjectIterator<Int2ObjectMap.Entry<Copy>> it = COPIES.int2ObjectEntrySet().iterator(); it.hasNext(); ) {
            final Copy c = it.next().getValue();
            // A copy not drawn for more than 100 ticks is dropped, along with its shimmer
            // registration.
            if (frame - c.lastFrame > 100) {
                if (c.inner != null) SHIMMERING.remove(c.inner);
                it.remove();
            }
        }
    }

    /** Drops all cached copies. */
    static void clear() {
        // Both are cleared together, so no registered state outlives its copy.
        COPIES.clear();
        SHIMMERING.clear();
    }
}
