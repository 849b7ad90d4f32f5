package com.milelor.fwip.client.absurd.meta;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.client.speech.SpeechBubbles;
import com.milelor.fwip.dart.behavior.absurd.meta.UnfinishedGhostEntity;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.TrophyData;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.TagValueInput;

import org.jspecify.annotations.Nullable;

/**
 * Draws an {@link UnfinishedGhostEntity} as a translucent copy of its trophy's mob, forwarded
 * to that mob's own renderer with the shadow, name tag, leash and fire stripped off.
 *
 * <p>One copy of the entity is kept per ghost, rebuilt only when the trophy's data changes.
 * Nothing is ticked — {@link #extractRenderState} sets the copy's position and clock by hand
 * every frame.</p>
 *
 * <p>Living-based copies are submitted twice: once as the spectre, once as a shimmer shell on
 * top.</p>
 */
public final class GhostRenderer extends EntityRenderer<UnfinishedGhostEntity, GhostRenderer.State> {

    /**
     * Filled anew by extractRenderState every frame; a null renderer or inner state makes submit
     * draw nothing at all.
     */
    public static final class State extends LivingEntityRenderState {
        /** The copy's own renderer and state, or null if it can't be shown. */
        @Nullable
        EntityRenderer<?, ?> renderer;
        @Nullable
        EntityRenderState inner;
        /**
         * Spectre opacity from 0 to 1; submit skips everything at 0.01 or below.
         */
        float alpha = 1f;
        /**
         * Vertical offset in blocks, between -0.08 and 0.08.
         */
        float bob;
        /** The ghost's phase. */
        byte phase;
        /** Ticks since the current phase began, plus partial tick. */
        float t;
    }

    /**
     * Per-ghost cache, keyed by the ghost's entity id and replaced as soon as the trophy no longer
     * equals look.
     */
    private static final class Copy {
        final TrophyData look;
        /** Null when the mob can't be turned into a standalone entity — and that's remembered too. */
        @Nullable
        final LivingEntity body;
        @Nullable
        EntityRenderer<?, ?> renderer;
        @Nullable
        EntityRenderState inner;
        /**
         * The value of frame when last extracted; tick drops the copy once this is more than 100
         * ticks behind.
         */
        int lastFrame;

        Copy(TrophyData look, @Nullable LivingEntity body) {
            this.look = look;
            this.body = body;
        }
    }

    static final Identifier SHIMMER = Fwip.id("textures/entity/absurd_meta/ghost_shimmer.png");

    private static final Int2ObjectOpenHashMap<Copy> COPIES = new Int2ObjectOpenHashMap<>();
    /** Counts client ticks; used to expire copies that are no longer rendered. */
    private static int frame;
    /**
     * Copies take ids counting down from here, each used once, far below the ids the game's own
     * counter hands out.
     */
    private static int nextId = -2_000_000;

    public GhostRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(UnfinishedGhostEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Cleared first so every early return below leaves the reused state with nothing to draw.
        state.renderer = null;
        state.inner = null;
        state.phase = entity.phase();

        TrophyData trophy = entity.look();
        if (trophy == null) return;

        Copy copy = COPIES.get(entity.getId());
        // A failed build is cached as a null body too, so it isn't retried every frame for the
        // same trophy.
        if (copy == null || !copy.look.equals(trophy)) {
            copy = new Copy(trophy, build(entity, trophy));
            COPIES.put(entity.getId(), copy);
        }
        // Stamped before the null check so copies that failed to build also expire.
        copy.lastFrame = frame;
        LivingEntity body = copy.body;
        if (body == null) return;

        // The copy is never ticked, so it is placed where the ghost is, facing the same way.
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        body.setPos(entity.getX(), entity.getY(), entity.getZ());
        // Old and new positions both match the ghost, so the inner renderer's interpolation lands
        // exactly on it.
        body.xo = entity.xo;
        body.yo = entity.yo;
        body.zo = entity.zo;
        body.setYRot(yaw);
        body.yRotO = yaw;
        body.yBodyRotO = body.yBodyRot = yaw;
        body.yHeadRotO = body.yHeadRot = yaw;
        // The copy's own tickCount never advances, so it borrows the ghost's.
        body.tickCount = entity.tickCount;

        // Raw type so the copy can be passed without matching generics.
        EntityRenderer inner = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(body);
        if (inner == null) return;
        // The inner state is reused across frames and only recreated when the copy's renderer
        // changes.
        if (copy.inner == null || copy.renderer != inner) {
            copy.renderer = inner;
            copy.inner = inner.createRenderState();
        }
        EntityRenderState innerState = copy.inner;
        try {
            // A throw here leaves state.renderer null, so the ghost is skipped this frame.
            inner.extractRenderState(body, innerState, partialTick);
        } catch (RuntimeException ignored) {
            return; // a mob whose state can't be extracted stays invisible
        }

        float age = entity.tickCount + partialTick;
        if (innerState instanceof LivingEntityRenderState living) {
            // A slow head sway; no walking, hurt or death effects.
            living.bodyRot = yaw;
            // Sways about ±8° with a period of roughly 126 ticks.
            living.yRot = Mth.sin(age * 0.05f) * 8f;
            // Phase 3 pitches the head 25° down; every other phase tilts it 6° up.
            living.xRot = state.phase == 3 ? 25f : -6f;
            living.walkAnimationPos = 0f;
            living.walkAnimationSpeed = 0f;
            living.hasRedOverlay = false;
            living.deathTime = 0f;
            living.isInvisible = false;
            living.nameTag = null;
            living.ageInTicks = age;
        }
        innerState.shadowPieces.clear();
        innerState.shadowRadius = 0f;
        innerState.leashStates = null;
        innerState.displayFireAnimation = false;
        // Placed from the ghost's own state so the copy and the ghost line up.
        innerState.x = state.x;
        innerState.y = state.y;
        innerState.z = state.z;
        // Full-bright packed light (block 15, sky 15), whatever the real light level.
        innerState.lightCoords = 15728880;
        // Clear any visual left on the recycled state.
        if (innerState instanceof FwipRenderStateHolder h) h.fwip$setVisual(null);

        state.t = ghostPhaseTime(entity, partialTick);
        // Phase 0 fades in over 20 ticks (t = 10 gives 0.5), phase 2 fades out over 50, phase 3
        // over 30; other phases pulse between 0.75 and 0.95.
        state.alpha = switch (state.phase) {
            case 0 -> Mth.clamp(state.t / 20f, 0f, 1f);
            case 2 -> 1f - Mth.clamp(state.t / 50f, 0f, 1f);
            case 3 -> 1f - Mth.clamp(state.t / 30f, 0f, 1f);
            default -> 0.85f + 0.1f * Mth.sin(age * 0.08f);
        };
        // About 52 ticks per bob.
        state.bob = Mth.sin(age * 0.12f) * 0.08f;
        state.renderer = inner;
        state.inner = innerState;
    }

    /**
     * Ticks since the phase last changed, as of this frame, derived from the world clock.
     */
    private static float ghostPhaseTime(UnfinishedGhostEntity entity, float partialTick) {
        long now = entity.level().getGameTime();
        int id = entity.getId();
        byte phase = entity.phase();
        Long since = PHASE_SINCE.get(id);
        Byte was = PHASE_WAS.get(id);
        // A ghost first seen mid-phase starts its clock at 0, so its fade plays from the
        // beginning.
        if (since == null || was == null || was != phase) {
            PHASE_SINCE.put(id, (Long) now);
            PHASE_WAS.put(id, (Byte) phase);
            since = now;
        }
        return now - since + partialTick;
    }

    /**
     * Keyed by ghost entity id; tick prunes them every 100 ticks once the entity is gone from the
     * level.
     */
    private static final Int2ObjectOpenHashMap<Long> PHASE_SINCE = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectOpenHashMap<Byte> PHASE_WAS = new Int2ObjectOpenHashMap<>();

    @Nullable
    private static LivingEntity build(UnfinishedGhostEntity entity, TrophyData trophy) {
        Entity e;
        // Problems from reading the tag are reported to the mod log; the collector closes with the
        // try.
        try (ProblemReporter.ScopedCollector collector = new ProblemReporter.ScopedCollector(() -> "fwip_ghost", Fwip.LOGGER)) {
            @SuppressWarnings("unchecked")
            EntityType<?> type = trophy.mob().type();
            // Loaded from the trophy's tag without its id; an empty result becomes null and is
            // cached that way.
            e = EntityType.create(type,
                    TagValueInput.create(collector, entity.level().registryAccess(), trophy.mob().copyTagWithoutId()),
                    entity.level(), EntitySpawnReason.LOAD).orElse(null);
        } catch (RuntimeException ex) {
            Fwip.LOGGER.debug("Fwip: can't show a ghost of {}: {}", trophy.mob().type(), ex.toString());
            return null;
        }
        if (!(e instanceof LivingEntity living)) return null;
        // Gives the copy an id of its own rather than leaving it on the constructor's default.
        living.setId(nextId--);
        // Silent so the copy makes no sounds of its own.
        living.setSilent(true);
        return living;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector node, CameraRenderState camera) {
        EntityRenderer inner = state.renderer;
        EntityRenderState innerState = state.inner;
        // Below this alpha the name tag and speech bubbles are skipped too.
        if (inner == null || innerState == null || state.alpha <= 0.01f) return;

        pose.pushPose();
        // In phase 2 the ghost slowly rises as it fades.
        float lift = state.phase == 2 ? state.t * 0.01f : 0f;
        pose.translate(0f, state.bob + lift, 0f);
        // Rocks ±3° about the Z axis.
        pose.rotateAround(Axis.ZP.rotationDegrees(Mth.sin(state.t * 0.07f) * 3f), 0f, 0f, 0f);

        // The spectre peaks at 150 of 255 alpha; alpha 0.5 gives 75.
        int coreAlpha = Mth.floor(150f * state.alpha);
        if (inner instanceof LivingEntityRenderer living
                && innerState instanceof LivingEntityRenderState status) {
            // Pass 1 — the spectre: the mob's own texture, translucent and tinted pale blue.
            int spectreTint = switch (state.phase) {
                case 2 -> ARGB.color(coreAlpha, 235, 245, 255);
                case 3 -> ARGB.color(coreAlpha, 150, 165, 190);
                default -> ARGB.color(coreAlpha, 195, 215, 240);
            };
            RenderType type = RenderTypes.entityTranslucent(living.getTextureLocation(status));
            MetaDraw.model(living, status, pose, node, type, 15728880,
                    OverlayTexture.pack(0.6f, false), spectreTint);

            // Pass 2 — a scrolling shimmer shell over the same model and pose.
            float scroll = status.ageInTicks;
            // Offsets are wrapped into [0, 1) so they don't keep growing with age.
            RenderType shell = RenderTypes.energySwirl(SHIMMER, (scroll * 0.008f) % 1f, (scroll * 0.013f) % 1f);
            // Shell alpha peaks at 170 of 255.
            MetaDraw.model(living, status, pose, node, shell, 15728880,
                    OverlayTexture.NO_OVERLAY, ARGB.color(Mth.floor(170f * state.alpha), 0x80, 0x80, 0x80));
        } else {
            // Non-living renderers can't be retinted; submit them with the invisible flag set.
            innerState.isInvisible = true;
            // A failing renderer only loses this ghost; the rest of the frame goes on.
            try {
                inner.submit(innerState, pose, node, camera);
            } catch (RuntimeException ignored) {
            }
        }
        // Popped before super.submit so the name tag doesn't rise or rock with the body.
        pose.popPose();

        super.submit(state, pose, node, camera);

        // Speech bubbles follow the bob but not the rise.
        pose.pushPose();
        pose.translate(0f, state.bob, 0f);
        SpeechBubbles.submit(state, pose, node, camera);
        pose.popPose();
    }

    /**
     * Runs once per client tick. Copies expire after 100 unrendered ticks; phase clocks only when
     * their entity leaves the level.
     */
    static void tick() {
        frame++;
        if (COPIES.isEmpty() && PHASE_SINCE.isEmpty()) return;
        // Drop copies that haven't been rendered for 100 ticks.
        COPIES.int2ObjectEntrySet().removeIf(e -> frame - e.getValue().lastFrame > 100);
        if (frame % 100 == 0) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                PHASE_SINCE.keySet().removeIf(id -> level.getEntity(id) == null);
                // Runs after PHASE_SINCE is pruned so both maps keep the same ids.
                PHASE_WAS.keySet().removeIf(id -> !PHASE_SINCE.containsKey(id));
            }
        }
    }

    /**
     * Drops every copy and phase clock; frame and nextId keep counting.
     */
    static void clear() {
        COPIES.clear();
        PHASE_SINCE.clear();
        PHASE_WAS.clear();
    }
}
