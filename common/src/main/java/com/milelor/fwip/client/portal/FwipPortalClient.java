package com.milelor.fwip.client.portal;

import com.milelor.fwip.portal.FwipPortal;
import com.milelor.fwip.portal.PortalShape;
import com.milelor.fwip.portal.PortalShapeSource;
import com.milelor.fwip.portal.ip.ClientWorldLoader;
import com.milelor.fwip.portal.ip.IPGlobal;
import com.milelor.fwip.portal.ip.miscellaneous.ClientPerformanceMonitor;
import com.milelor.fwip.portal.ip.portal.Portal;
import com.milelor.fwip.portal.ip.render.context_management.PortalRendering;
import com.milelor.fwip.portal.sp.render.SameDimRemesh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side bookkeeping for the real portal. Each frame, before anything draws, it reads the
 * per-portal shape from the owning entity, compiles it to an engine shape, sets it on the portal,
 * and toggles visibility. Portals whose shape, visibility and viewable flag are unchanged since the
 * last frame are left alone.
 */
public final class FwipPortalClient {
    private FwipPortalClient() {}

    /** Live portals, tracked without keeping them alive. */
    private static final Set<FwipPortal> PORTALS = Collections.newSetFromMap(new WeakHashMap<>());

    /** What was last applied to a portal and the viewable it came from, so unchanged frames can be skipped. */
    private record Given(PortalShape outline, com.milelor.fwip.portal.ip.portal.shape.PortalShape engineShape,
            boolean visible, boolean viewable) {}

    /**
     * Weak keys drop an entry once its portal is otherwise unreachable, so nothing here has to be
     * cleared by hand.
     */
    private static final Map<FwipPortal, Given> GIVEN = new WeakHashMap<>();

    static void init() {
        Portal.CLIENT_PORTAL_SPAWN_EVENT.register(p -> {
            if (p instanceof FwipPortal fp) {
                PORTALS.add(fp);
            }
        });
        IPGlobal.PRE_GAME_RENDER_EVENT.register(FwipPortalClient::beforeFrame);
    }

    /** Drive each portal's engine cutout (and visibility) from its owner's live shape. */
    private static void beforeFrame() {
        if (PORTALS.isEmpty()) {
            return;
        }
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Iterate a copy, because removed portals are taken out of PORTALS inside the loop.
        for (FwipPortal p : new ArrayList<>(PORTALS)) {
            if (p.isRemoved()) {
                PORTALS.remove(p);
                continue;
            }
            // A negative owner id means no owner; such a portal keeps whatever shape and
            // visibility it already has.
            if (p.ownerEntityId() < 0) {
                continue;
            }
            Entity owner = p.level().getEntity(p.ownerEntityId());
            if (!(owner instanceof PortalShapeSource src)) {
                continue;
            }
            // The partial tick lets the shape follow the owner between ticks.
            PortalShape s = src.liveShape(p.end(), pt);
            if (s == null) {
                continue;
            }
            // Skip only when the outline is equal, the portal still holds the very engine shape
            // object applied last time, and visibility and viewable are unchanged. If anything else
            // replaces the shape or flips either flag, the next frame reapplies it.
            Given last = GIVEN.get(p);
            if (last != null && last.outline.equals(s) && last.engineShape == p.getPortalShape()
                    && last.visible == p.isVisible() && last.viewable == p.viewable()) {
                continue;
            }
            com.milelor.fwip.portal.ip.portal.shape.PortalShape shape =
                    s.toEngineShape(p.getWidth() * 0.5, p.getHeight() * 0.5);
            if (shape != null) {
                p.setPortalShape(shape);
            } else {
                p.setPortalShapeToDefault();
            }
            // Without an engine shape the portal is hidden.
            p.setIsVisible(shape != null && p.viewable());
            // Record what the portal actually holds after the calls above, so the identity check
            // on the next frame compares against the same object.
            GIVEN.put(p, new Given(s, p.getPortalShape(), p.isVisible(), p.viewable()));
        }
    }

    /** The live portals within {@code range} of a point in a level. */
    public static List<FwipPortal> near(Level level, Vec3 at, double range) {
        List<FwipPortal> out = new ArrayList<>();
        for (FwipPortal p : PORTALS) {
            // Squared distances are compared. A range of 4 keeps portals with distanceToSqr at
            // most 16, and a negative range behaves like its absolute value.
            if (!p.isRemoved() && p.level() == level && p.position().distanceToSqr(at) <= range * range) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * True when a portal is currently being rendered through and {@code e} owns a live portal in its
     * own level that is the reverse of that portal.
     */
    public static boolean ownsFarEndOfCurrentView(Entity e) {
        // With no portal rendering under way there is no current view, so no entity can own its
        // far end.
        if (!PortalRendering.isRendering()) {
            return false;
        }
        if (PortalRendering.getRenderingPortal() instanceof FwipPortal through) {
            for (FwipPortal q : PORTALS) {
                if (!q.isRemoved() && q.ownerEntityId() == e.getId() && q.level() == e.level()
                        && Portal.isReversePortal(through, q)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** Diagnostic lines: the performance level, same-dimension upkeep, and each live portal's state. */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add("client performance level " + ClientPerformanceMonitor.level + ", same-dimension upkeep "
                + SameDimRemesh.counters());
        for (FwipPortal p : new ArrayList<>(PORTALS)) {
            if (p.isRemoved()) {
                continue;
            }
            int held = 0;
            ClientLevel far = ClientWorldLoader.peekWorld(p.getDestDim());
            if (far != null) {
                int cx = SectionPos.blockToSectionCoord(p.getDestPos().x);
                int cz = SectionPos.blockToSectionCoord(p.getDestPos().z);
                // This is a 9 x 9 chunk square centred on the destination's chunk, hence "/81".
                // With load set to false, only chunks already present at FULL status are counted
                // and none are loaded.
                for (int x = -4; x <= 4; x++) {
                    for (int z = -4; z <= 4; z++) {
                        if (far.getChunkSource().getChunk(cx + x, cz + z, ChunkStatus.FULL, false) != null) {
                            held++;
                        }
                    }
                }
            }
            out.add(String.format(Locale.ROOT,
                    "portal %d end %d in %s at (%.2f %.2f %.2f) to %s (%.2f %.2f %.2f), %.2fx%.2f, %s, "
                            + "visible %s, teleportable %s, far chunks held %d/81",
                    p.getId(), p.end(), p.level().dimension().identifier(),
                    p.getX(), p.getY(), p.getZ(),
                    p.getDestDim().identifier(), p.getDestPos().x, p.getDestPos().y, p.getDestPos().z,
                    p.getWidth(), p.getHeight(), p.getPortalShape().getClass().getSimpleName(), p.isVisible(),
                    p.isTeleportable(), held));
        }
        return out;
    }
}
