/*
 * Registers game tests that drive the portal engine through real links, and through no mock. The
 * helper h supplies each test's level, its coordinates and its sequences. Tests that need several
 * ticks chain steps with startSequence, so a link opened in one step is handed on to later steps
 * through a captured variable. Every path that opens a link also closes it, on success or on an
 * assertion failure, so a failed test leaves no live portal in the shared level.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.portal.FwipPortal;
import com.milelor.fwip.portal.PortalClientSupport;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalLink;
import com.milelor.fwip.portal.PortalShape;
import com.milelor.fwip.portal.Portals;
import com.milelor.fwip.portal.ip.network.PacketRedirection;
import com.milelor.fwip.portal.ip.portal.Portal;
import com.milelor.fwip.portal.ip.portal.shape.RectangularPortalShape;
import com.milelor.fwip.portal.ip.portal.shape.SpecialFlatPortalShape;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Tests of the real portals opened by the engine.
 *
 * <p>A real link is opened between two frames at several angles, and
 * the engine's {@code transformPoint} and {@code transformLocalVec} are
 * compared with the link's own {@code mapPoint} and {@code mapDir}.
 *
 * <p>Opening outlines are checked against the engine shapes they become,
 * packets sent to a client without the engine are checked to be vanilla
 * only, and a far side on unloaded ground is checked not to count as
 * ready until its ground is loaded.
 */
final class RealPortalTests {
    /**
     * Holds only static members and is never instantiated.
     */
    private RealPortalTests() {
    }

    /** A listener that reacts to nothing. */
    private static final PortalLink.Listener NOTHING = new PortalLink.Listener() {
    };

    /**
     * Reports a failure by throwing, with 0 as the tick. Callers that need the compiler to know
     * control stops here must still add a return after the call.
     */
    private static void fail(String why) {
        throw new GameTestAssertException(Component.literal(why), 0);
    }

    /**
     * Compares by straight-line distance, so all three axes share one tolerance. A distance
     * exactly equal to eps still passes.
     */
    private static void near(Vec3 got, Vec3 want, double eps, String what) {
        if (got.distanceTo(want) > eps) {
            fail(what + ": got " + got + ", want " + want);
        }
    }

    /**
     * Adds each test under its name through FwipGameTests.test. Each lambda gets the test helper
     * h.
     */
    @SuppressWarnings("unchecked")
    static void register() {
        // Checks the engine's geometry against the link's own maps, for every near end crossed
        // with every yaw.
        FwipGameTests.test("dart/world_seam_dart_portal_map", h -> {
            ServerLevel level = h.getLevel();
            // Four near ends in different places and orientations.
            var nearEnds = List.of(
                    PortalFrame.of(h.absoluteVec(new Vec3(4.5, 2.5, 8.0)),
                            new Vec3(0, 0, -1), new Vec3(0, 1, 0), 1.0, 1.25),
                    PortalFrame.along(h.absoluteVec(new Vec3(8.0, 1.0, 4.0)),
                            new Vec3(1, 0, 0.3), new Vec3(0, 1, 0), 1.6, 0.8),
                    PortalFrame.along(h.absoluteVec(new Vec3(10.0, 5.0, 10.0)),
                            new Vec3(0.2, 0, 1), new Vec3(0, -1, 0), 1.2, 0.7),
                    PortalFrame.along(h.absoluteVec(new Vec3(6.0, 2.0, 6.0)),
                            new Vec3(1, 0.4, 0), new Vec3(-0.5, 0.6, 0.2), 1.4, 0.6));
            // The yaws mix zero, a half turn, a right angle, a negative angle and an angle that is
            // not a multiple of 45, giving 4 × 5 = 20 links in all.
            float[] yaws = {0, 37, 90, -135, 180};
            Vec3[] points = {
                    new Vec3(0, 0, 0.6),
                    new Vec3(0.3, -0.2, 1.5),
                    new Vec3(-0.7, 0.4, 0.05),
                    new Vec3(0.1, 0.9, 3.0)};
            // Three of the directions are unit axes. The last is normalized so that every
            // direction has length one.
            Vec3[] dirs = {
                    new Vec3(0, 0, -1),
                    new Vec3(1, 0, 0),
                    new Vec3(0, 1, 0),
                    new Vec3(0.3, -0.5, 0.8).normalize()};

            for (var a : nearEnds) {
                for (float yaw : yaws) {
                    // The far end is built from each near end and placed at the same spot relative
                    // to the test origin each time. Only the yaw varies the far end's turn.
                    PortalFrame b = PortalFrame.upPreservingPartner(a,
                            h.absoluteVec(new Vec3(12.5, 3.0, 3.5)), yaw);
                    // Each doorway spans the whole frame, from -halfW to halfW and from -halfH to
                    // halfH, so the whole opening maps.
                    PortalLink link = Portals.open(level, a,
                            PortalShape.rect(-a.halfW(), a.halfW(), -a.halfH(), a.halfH()), level, b,
                            PortalShape.rect(-b.halfW(), b.halfW(), -b.halfH(), b.halfH()), NOTHING);
                    // The finally closes the link even when an assertion throws. Otherwise the
                    // next iteration would open on top of a portal left behind.
                    try {
                        FwipPortal[] p = new FwipPortal[2];
                        p[0] = link.end(0).portal();
                        p[1] = link.end(1).portal();
                        // The fail call throws, so the dereferences below never see null.
                        if (p[0] == null || p[1] == null) {
                            fail("an end has no portal entity");
                        }
                        // First that the two ends are paired as reverses.
                        h.assertTrue(Portal.isReversePortal(p[0], p[1]),
                                "the two ends are not each other's reverse to the engine");

                        // i ^ 1 picks the other end: 0 gives 1 and 1 gives 0. Both directions
                        // through the link are therefore checked.
                        for (int i = 0; i < 2; i++) {
                            PortalFrame from = link.end(i).frame();
                            PortalFrame to = link.end(i ^ 1).frame();
                            // The engine looks out of the opening, not into it.
                            h.assertTrue(p[i].getNormal().dot(from.normal()) > 0.9999,
                                    "end " + i + " does not face out of its frame");
                            for (Vec3 l : points) {
                                // The engine puts a mapped point slightly out in
                                // front of the far end.
                                Vec3 at = from.fromLocal(l.x, l.y, l.z);
                                // The 0.004 shift along the far normal is much larger than the
                                // 1.0e-6 tolerance. The engine's offset must therefore match it in
                                // both size and direction.
                                Vec3 want = link.mapPoint(i, at).add(to.normal().scale(0.004));
                                near(p[i].transformPoint(at), want, 1.0e-6,
                                        "end " + i + " (yaw " + yaw + ") maps " + l);
                            }
                            for (Vec3 d : dirs) {
                                // Directions are compared with no added offset, because turning a
                                // vector does not move it.
                                near(p[i].transformLocalVec(d), link.mapDir(i, d), 1.0e-6,
                                        "end " + i + " (yaw " + yaw + ") turns " + d);
                            }
                        }
                    } finally {
                        Portals.close(link);
                    }
                }
            }
            h.succeed();
        });

        // Checks that each opening outline and the engine shape made from it agree on which points
        // are open.
        FwipGameTests.test("dart/world_seam_dart_portal_outline", h -> {
            // The window the outlines are drawn in.
            double hw = 1.75;
            double hh = 0.85;
            PortalShape full = PortalShape.ellipse(-hw, hw, -hh, hh);
            // This ellipse stops at x = 0.2 and is shorter than the window, so it fills only part
            // of it.
            PortalShape half = PortalShape.ellipse(-hw, 0.2, -hh * 0.7, hh * 0.7);
            BitSet mask = new BitSet();
            int cols = PortalShape.maskCols(hw);
            int rows = PortalShape.maskRows(hh);
            // Sets a 4 by 4 block of cells just right of the grid's centre, stored row-major as r
            // * cols + c.
            for (int r = rows / 2 - 2; r <= rows / 2 + 1; r++) {
                for (int c = cols / 2 + 2; c <= cols / 2 + 5; c++) {
                    mask.set(r * cols + c);
                }
            }
            // A full ellipse with that block masked out, so the opening has a hole.
            PortalShape blocked = full.withMask(mask, hw, hh);

            for (PortalShape s : List.of(full, half, blocked)) {
                var engine = s.toEngineShape(hw, hh);
                // None of these three outlines is the whole window, so each must become a flat
                // shape with a mesh.
                if (!(engine instanceof SpecialFlatPortalShape flat)) {
                    fail("an outline that is not the whole window became " + engine);
                    // The return is needed because fail does not end control flow for the
                    // compiler. Without it, the pattern variable flat would not be in scope below.
                    return;
                }
                // Points close to the outline are skipped: either answer is
                // fair there.
                int checked = 0;
                // A 0.05 step over a 3.5 by 1.7 window samples about 71 × 35 points, before any
                // are skipped.
                for (double x = -hw; x <= hw; x += 0.05) {
                    for (double y = -hh; y <= hh; y += 0.05) {
                        if (edgeNear(s, x, y, 0.012)) {
                            continue;
                        }
                        double e = 1.0e-4;
                        // The mesh works in coordinates scaled to the window, so dividing by hw
                        // and hh maps the edges to ±1. For example, x = 1.75 becomes 1.0. The tiny
                        // box of half-size e probes a single point.
                        boolean got = flat.mesh.boxIntersects(
                                (x - e) / hw, (y - e) / hh, (x + e) / hw, (y + e) / hh);
                        if (got != s.contains(x, y)) {
                            fail(String.format(Locale.ROOT,
                                    "at (%.2f, %.2f) the opening says %s, the engine shape %s",
                                    x, y, s.contains(x, y), got));
                        }
                        checked++;
                    }
                }
                // Guards against the edge skip, or a broken loop, leaving almost nothing tested.
                h.assertTrue(checked > 1000, "too few points checked: " + checked);
            }
            // Outlines with no opening give no engine shape.
            h.assertTrue(PortalShape.ellipse(0, 0, -hh, hh).toEngineShape(hw, hh) == null,
                    "a shut lens is a portal");
            h.assertTrue(PortalShape.NONE.toEngineShape(hw, hh) == null, "no outline is a portal");
            BitSet all = new BitSet();
            // Setting bits 0 to cols * rows - 1 blocks every cell in the grid.
            all.set(0, cols * rows);
            h.assertTrue(full.withMask(all, hw, hh).toEngineShape(hw, hh) == null,
                    "an opening blocked all over is a portal");
            // A full rectangle is the engine's plain rectangle.
            h.assertTrue(PortalShape.rect(-hw, hw, -hh, hh).toEngineShape(hw, hh)
                            == RectangularPortalShape.INSTANCE,
                    "a doorway that is the whole window is not the plain rectangle");
            h.succeed();
        });

        // Checks that a player whose client lacks the engine receives only vanilla traffic.
        FwipGameTests.test("dart/world_seam_dart_portal_plain_client", h -> {
            // A client that does not run the engine must only ever be sent
            // vanilla packets, also while a portal is open near it.
            List<Packet<?>> sent = new ArrayList<>();
            // Every packet sent to this player is added to sent, which the later steps inspect.
            ServerPlayer p = DartTestKit.realPlayer(h, 7.5, 3.5, sent::add);
            // The array lets both sequence steps share the link, since a captured local variable
            // must be effectively final.
            final PortalLink[] link = new PortalLink[1];

            h.startSequence()
                    .thenExecute(() -> {
                        // Cleanup happens here only on failure. On success, the next step still
                        // needs the link and the player.
                        try {
                        h.assertTrue(!PortalClientSupport.hasEngine(p),
                                "a client without Fwip counted as running the engine");

                        MinecraftServer server = h.getLevel().getServer();
                        Packet<ClientGamePacketListener> time
                                = new ClientboundSetTimePacket(1L, Map.of());
                        // The check uses ==, so the packet must come back as the same object and
                        // not a rebuilt one.
                        h.assertTrue(PortalClientSupport.forClientWithoutEngine(time, p) == time,
                                "a vanilla packet was changed");

                        // A redirected packet for the player's own world is
                        // unwrapped; one for another world is dropped.
                        Packet<?> own = PacketRedirection.createRedirectedMessage(
                                server, Level.OVERWORLD, time);
                        // The own != time test proves that wrapping really happened, so the second
                        // check is not passing trivially.
                        h.assertTrue(own != time && PortalClientSupport.forClientWithoutEngine(own, p) == time,
                                "a packet of its own world was not unwrapped");

                        Packet<ClientGamePacketListener> other
                                = PacketRedirection.createRedirectedMessage(
                                server, Level.NETHER, time);
                        h.assertTrue(PortalClientSupport.forClientWithoutEngine(other, p) == null,
                                "another world's packet reached it");

                        // And it is gone out of bundles too, leaving the
                        // vanilla packets in the bundle.
                        ClientboundBundlePacket bundle = new ClientboundBundlePacket(List.of(time, other));
                        Packet<?> kept = PortalClientSupport.forClientWithoutEngine(bundle, p);
                        List<Packet<?>> keptParts = new ArrayList<>();
                        // If the result is not a bundle, keptParts stays empty and the assertion
                        // below fails.
                        if (kept instanceof ClientboundBundlePacket b) {
                            for (Packet<?> part : b.subPackets()) keptParts.add(part);
                        }
                        h.assertTrue(keptParts.size() == 1 && keptParts.get(0) == time,
                                "a bundle did not keep exactly its vanilla part: " + kept);

                        PortalFrame a = PortalFrame.of(h.absoluteVec(new Vec3(7.5, 2.5, 8.0)),
                                new Vec3(0, 0, -1), new Vec3(0, 1, 0), 1.0, 1.25);
                        // The far end is in the Nether.
                        ServerLevel nether = server.getLevel(Level.NETHER);
                        // The fail call throws, so nether is non-null from here on.
                        if (nether == null) {
                            fail("no Nether");
                        }
                        // The far position is absolute in the Nether and not relative to the test
                        // origin.
                        PortalFrame b = PortalFrame.upPreservingPartner(a,
                                new Vec3(0.5, 100.0, 0.5), 90.0F);
                        link[0] = Portals.open(h.getLevel(), a,
                                PortalShape.rect(-1.0, 1.0, -1.25, 1.25), nether, b,
                                PortalShape.rect(-1.0, 1.0, -1.25, 1.25), NOTHING);
                        // Both ends viewable and crossable.
                        link[0].viewable(0, true)
                               .viewable(1, true)
                               .entry(0, PortalLink.Entry.CROSS)
                               .entry(1, PortalLink.Entry.CROSS);
                        // Only what happens from here counts.
                        sent.clear();
                        } catch (RuntimeException | Error e) {
                            // link[0] is still null if the failure happened before Portals.open
                            // returned.
                            if (link[0] != null) {
                                Portals.close(link[0]);
                            }
                            DartTestKit.leave(h, p);
                            throw e;
                        }
                    })
                    // Forty ticks: two seconds of whatever the server sends.
                    .thenExecuteAfter(40, () -> {
                        try {
                            // Bundles are checked part by part, through recursion in checkVanilla.
                            for (Packet<?> s : sent) {
                                checkVanilla(s);
                            }
                            // And something was in fact sent.
                            h.assertTrue(!sent.isEmpty(), "nothing at all was sent in two seconds");
                        } finally {
                            // Runs whether or not the checks pass, so the link and the fake player
                            // never outlive the test.
                            Portals.close(link[0]);
                            DartTestKit.leave(h, p);
                        }
                    })
                    .thenSucceed();
        });

        // Checks that a far end on unloaded ground reports ready only once its chunk is loaded.
        FwipGameTests.test("dart/world_seam_dart_far_side_ready", h -> {
            ServerLevel level = h.getLevel();
            // In this world, far out on ground that is not loaded: the far
            // side is not ready until it is.
            PortalFrame a = PortalFrame.of(h.absoluteVec(new Vec3(7.5, 2.5, 8.0)),
                    new Vec3(0, 0, -1), new Vec3(0, 1, 0), 1.0, 1.25);
            // The offset of 4000 by 2500 blocks is meant to land well outside any chunk already
            // loaded around the test.
            Vec3 far = h.absoluteVec(new Vec3(7.5, 2.5, 8.0)).add(4000.0, 0, 2500.0);
            // Flooring and then shifting right by 4 divides by 16 rounding down. For example, x =
            // -0.5 floors to -1, and -1 >> 4 is -1, so it lies in chunk -1. getChunkNow only looks
            // up chunks already loaded, so this check does not load one.
            if (level.getChunkSource().getChunkNow(
                    (int) Math.floor(far.x) >> 4, (int) Math.floor(far.z) >> 4) != null) {
                fail("the far ground is loaded already: pick another place");
            }
            PortalFrame b = PortalFrame.upPreservingPartner(a, far, 180.0F);
            PortalLink link = Portals.open(level, a, PortalShape.rect(-1, 1, -1.25, 1.25),
                    level, b, PortalShape.rect(-1, 1, -1.25, 1.25), NOTHING);
            // The link is closed here only on failure, since the sequence below still uses it on
            // success.
            try {
                h.assertTrue(!Portals.farSideReady(link, 0),
                        "a far side whose ground is not loaded counted as ready");
            } catch (RuntimeException | Error e) {
                Portals.close(link);
                throw e;
            }
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(Portals.farSideReady(link, 0),
                            "the far side never got ready"))
                    .thenExecute(() -> {
                        // The finally closes the link even if the chunk check fails. The last
                        // assertion then shows that closing clears the ready state.
                        try {
                            h.assertTrue(level.getChunkSource().getChunkNow(
                                    (int) Math.floor(far.x) >> 4, (int) Math.floor(far.z) >> 4)
                                    != null, "ready, but its ground is not loaded");
                        } finally {
                            Portals.close(link);
                        }
                        h.assertTrue(!Portals.farSideReady(link, 0),
                                "a closed link counted as ready");
                    })
                    .thenSucceed();
        });
    }

    /**
     * Tests the centre point against eight neighbours at distance d: four along the axes and four
     * on the diagonals. Any difference means an edge lies within about d. With d = 0.012, points
     * within roughly a quarter of a 0.05 grid step of the outline are skipped.
     */
    private static boolean edgeNear(PortalShape s, double x, double y, double d) {
        boolean c = s.contains(x, y);
        return s.contains(x + d, y) != c || s.contains(x - d, y) != c
                || s.contains(x, y + d) != c || s.contains(x, y - d) != c
                || s.contains(x + d, y + d) != c || s.contains(x - d, y - d) != c
                || s.contains(x + d, y - d) != c || s.contains(x - d, y + d) != c;
    }

    /** Fails on any of the engine's payloads, also inside bundles. */
    private static void checkVanilla(Packet<?> s) {
        // A bundle passes only if every one of its parts passes.
        if (s instanceof ClientboundBundlePacket b) {
            for (Packet<?> sub : b.subPackets()) {
                checkVanilla(sub);
            }
            return;
        }
        // Only custom payloads can carry engine data. These fail if they are redirection payloads,
        // or if their namespace is fwip and their path starts with portal_ or is exactly r. Every
        // other packet passes.
        if (s instanceof ClientboundCustomPayloadPacket c) {
            Identifier id = c.payload().type().id();
            if (c.payload() instanceof PacketRedirection.Payload
                    || ("fwip".equals(id.getNamespace())
                    && (id.getPath().startsWith("portal_") || id.getPath().equals("r")))) {
                fail("a client without Fwip was sent the engine's " + id);
            }
        }
    }
}
