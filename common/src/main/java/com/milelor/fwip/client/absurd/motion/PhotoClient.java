package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.dart.behavior.absurd.motion.Photo;
import com.milelor.fwip.dart.behavior.absurd.motion.PhotoSyncPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Client memory for photographs: each photograph's synced views, and short-lived
 * freeze-frames of mobs taken the tick they were caught.
 */
final class PhotoClient {
    private PhotoClient() {}

    /** Each photograph's views, by the photograph's entity id, as synced from the server. */
    private static final Map<Integer, List<Photo.View>> VIEWS = new HashMap<>();

    /** Freeze-frame of a mob as it was when caught. */
    record Capture(EntityRenderState state, float width, float height, long start, double feetY) {}

    private static final Map<Integer, Capture> CAPTURES = new HashMap<>();

    /** How many ticks the fade runs for. */
    static final int CAPTURE_TICKS = 8;

    static void init() {
        // The handler may run off the client thread. The put is posted to it, so both maps are
        // only touched there. List.copyOf stores an unmodifiable snapshot.
        PhotoSyncPayload.clientHandler = p ->
                Minecraft.getInstance().execute(() -> VIEWS.put(p.entityId(), List.copyOf(p.prisoners())));
    }

    static List<Photo.View> views(int photoId) {
        List<Photo.View> v = VIEWS.get(photoId);
        // An unknown or never-synced photograph gives an empty list, never null.
        return v == null ? List.of() : v;
    }

    /** The capture for {@code photoId}, or {@code null} once it has expired. */
    static @Nullable Capture capture(int photoId) {
        return CAPTURES.get(photoId);
    }

    /** A mob entered a photograph: freeze-frame it where it was. */
    static void captured(ClientLevel level, int mobId, int photoId) {
        Entity mob = level.getEntity(mobId);
        if (mob == null) {
            return;
        }
        try {
            // Partial tick 1.0 takes the pose as of the end of the tick. If extraction throws, no
            // capture is stored and the mob simply is not freeze-framed.
            EntityRenderState s = PrisonerLooks.dispatcher().extractEntity(mob, 1.0F);
            // Drawn at the origin, without name tag or shadow.
            s.nameTag = null;
            s.shadowPieces.clear();
            s.shadowRadius = 0.0F;
            // Zeroed so the state draws at the origin. The real height is kept in feetY.
            s.z = 0.0;
            s.y = 0.0;
            s.x = 0.0;
            // Keyed by photograph, so a later catch into the same photograph replaces the earlier
            // one.
            CAPTURES.put(photoId, new Capture(s, mob.getBbWidth(), mob.getBbHeight(),
                    level.getGameTime(), mob.getY()));
        } catch (RuntimeException ignored) {}
    }

    static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        // Kept two ticks past the fade. A capture started at tick 100 is gone at tick 111, since
        // 111 - 100 = 11 > 10.
        CAPTURES.values().removeIf(c -> now - c.start() > CAPTURE_TICKS + 2L);
        // Every 100 game ticks, drops views of photographs no longer loaded on this client.
        if (now % 100L == 0L) {
            VIEWS.keySet().removeIf(id -> level.getEntity(id) == null);
        }
    }

    static void clear() {
        VIEWS.clear();
        CAPTURES.clear();
        PrisonerLooks.clear();
    }
}
