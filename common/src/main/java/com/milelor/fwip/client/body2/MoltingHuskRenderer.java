package com.milelor.fwip.client.body2;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.dart.behavior.body.MoltingHusk;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders {@link MoltingHusk} by mirroring the <em>source</em>: the entity that shed it, in the
 * pose the husk records.
 *
 * <p>The render state is built once, on demand, from the live source or a throwaway instance of
 * its type, and replayed through that type's own renderer. Entries live for the husk's lifetime
 * and are swept once it is removed.
 */
public final class MoltingHuskRenderer
        extends EntityRenderer<MoltingHusk, MoltingHuskRenderer.State> {

    /**
     * A state must be submitted only through the renderer that created it.
     */
    record Frozen(EntityRenderState state, EntityRenderer<?, ?> renderer) {}

    /** Entity id → its prebuilt render state. */
    private static final Int2ObjectMap<Frozen> FROZEN = new Int2ObjectOpenHashMap<>();

    public static final class State extends EntityRenderState {
        @Nullable Frozen frozen;
    }

    public MoltingHuskRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.4f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MoltingHusk husk, State state, float partialTicks) {
        super.extractRenderState(husk, state, partialTicks);
        // Keyed by entity id. A failed freeze is not stored, so it is retried every frame until it
        // succeeds.
        Frozen frozen = FROZEN.get(husk.getId());
        if (frozen == null) {
            frozen = freeze(husk);
            if (frozen != null) FROZEN.put(husk.getId(), frozen);
        }
        state.frozen = frozen;
        // The shadow is 0.6 × width, capped at 2.0; for example, width 0.6 gives 0.36.
        state.shadowRadius = Math.min(husk.getBbWidth() * 0.6f, 2.0f);

        // Position, light and outline are not cached — the copy takes them from the husk this frame.
        if (frozen != null) {
            // This is the one cached object, overwritten each frame; every field not set here
            // keeps its frozen value.
            EntityRenderState copy = frozen.state();
            copy.x = state.x;
            copy.y = state.y;
            copy.z = state.z;
            copy.lightCoords = state.lightCoords;
            copy.outlineColor = state.outlineColor;
            copy.distanceToCameraSq = state.distanceToCameraSq;
        }
    }

    @Override
    protected float getShadowRadius(State state) {
        return state.shadowRadius;
    }

    @Override
    public void submit(
            State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera
    ) {
        Frozen frozen = state.frozen;
        if (frozen == null) return;
        // Raw type, because the state's class is known only at runtime; Frozen keeps the pair
        // matched.
        EntityRenderer r = frozen.renderer();
        // Applies the source type's own render offset; push and pop keep it out of the caller's
        // pose.
        Vec3 offset = r.getRenderOffset(frozen.state());
        poseStack.pushPose();
        poseStack.translate(offset.x, offset.y, offset.z);
        r.submit(frozen.state(), poseStack, collector, camera);
        poseStack.popPose();
    }

    // ===== freeze =====

    private @Nullable Frozen freeze(MoltingHusk husk) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return null;

        LivingEntity model = source(level, husk);
        if (model == null) return null;

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        EntityRenderer renderer = dispatcher.getRenderer(model);
        if (renderer == null) return null;

        // Built at partial tick 1.0; pose() sets the previous rotations equal to the current ones,
        // so the tick value does not change them.
        EntityRenderState state = renderer.createRenderState(model, 1.0f);

        // Strip everything that would draw extra on the copy: name and score tags, leashes,
        // fire, invisibility, hurt tint, death tilt and the mod's own body effects.
        state.nameTag = null;
        state.scoreText = null;
        state.leashStates = null;
        state.displayFireAnimation = false;
        // An invisible source still leaves a visible husk.
        state.isInvisible = false;
        if (state instanceof LivingEntityRenderState living) {
            living.hasRedOverlay = false;
            // Zero death time keeps the copy upright even if the source was dying.
            living.deathTime = 0f;
        }
        if (state instanceof Body2RenderData data) {
            data.fwip$setHusk(true);
            data.fwip$setNewSkin(false);
            data.fwip$setHiccupAge(-1.0f);
        }
        if (state instanceof FwipRenderStateHolder holder) {
            holder.fwip$setVisual(null);
        }
        return new Frozen(state, renderer);
    }

    /**
     * Find something of the source's type to render: the live source if it is still around,
     * else a posed stand-in built from the recorded type; {@code null} when neither is possible.
     */
    private static @Nullable LivingEntity source(ClientLevel level, MoltingHusk husk) {
        // A live entity wins when its UUID matches the record.
        Entity live = husk.sourceId() >= 0 ? level.getEntity(husk.sourceId()) : null;
        // A missing or malformed UUID gives null, and then any living entity holding the recorded
        // id is accepted.
        UUID uuid = parse(husk.sourceUuid());
        // The UUID check rejects a different entity that now holds the recorded id.
        if (live instanceof LivingEntity l && (uuid == null || l.getUUID().equals(uuid))) {
            return l;
        }
        if (uuid != null) {
            // The UUID fallback finds players only.
            Player live2 = level.getPlayerByUUID(uuid);
            if (live2 != null) return live2;
        }

        Identifier id = Identifier.tryParse(husk.sourceType());
        if (id == null) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        // Players are built from the connection's profile rather than type.create; without a
        // player-list entry there is no husk.
        if (type == EntityTypes.PLAYER) {
            // A real profile, so the skin is the real skin.
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            PlayerInfo info = conn != null && uuid != null ? conn.getPlayerInfo(uuid) : null;
            GameProfile profile = info != null ? info.getProfile() : null;
            if (profile == null) return null;
            RemotePlayer stand = new RemotePlayer(level, profile);
            pose(stand, husk);
            return stand;
        }
        if (type == null) return null;

        // This throwaway instance is not added to the level here.
        Entity made = type.create(level, EntitySpawnReason.LOAD);
        // Types that are not living yield null.
        if (made instanceof LivingEntity l) {
            pose(l, husk);
            return l;
        }
        return null;
    }

    private static void pose(LivingEntity stand, MoltingHusk husk) {
        // Setting both the current and previous rotations removes any interpolation between them.
        stand.snapTo(husk.getX(), husk.getY(), husk.getZ(), husk.getYRot(), husk.getXRot());
        stand.yBodyRot = husk.yBodyRot;
        stand.yBodyRotO = husk.yBodyRot;
        stand.yHeadRot = husk.getYHeadRot();
        stand.yHeadRotO = husk.getYHeadRot();
    }

    private static @Nullable UUID parse(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ===== housekeeping =====

    /** Sweep on removal; without a level every entry goes. */
    static void tick(Minecraft mc) {
        if (FROZEN.isEmpty()) return;
        ClientLevel level = mc.level;
        // Without a level, no cached id can be checked.
        if (level == null) {
            FROZEN.clear();
            return;
        }
        // An entry goes when its id is missing, belongs to something other than a husk, or the
        // husk is removed.
        FROZEN.keySet().removeIf(id -> {
            Entity e = level.getEntity(id);
            return !(e instanceof MoltingHusk h) || h.isRemoved();
        });
    }

    static void clear() {
        FROZEN.clear();
    }
}
