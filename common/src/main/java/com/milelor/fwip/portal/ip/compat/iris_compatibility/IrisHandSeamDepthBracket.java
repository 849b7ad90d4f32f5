package com.milelor.fwip.portal.ip.compat.iris_compatibility;

import com.mojang.logging.LogUtils;
import com.milelor.fwip.portal.ip.CHelper;
import com.milelor.fwip.portal.ip.IPGlobal;
import com.milelor.fwip.portal.ip.McHelper;
import com.milelor.fwip.portal.ip.portal.Mirror;
import com.milelor.fwip.portal.ip.portal.Portal;
import com.milelor.fwip.portal.ip.render.context_management.PortalRendering;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * IS5-HAND: while the camera is within a seam window of a crossable portal and
 * shaders are on, iris's hand passes are drawn in a thin slice at the WINNING
 * end of the depth range, so the hand wins the depth test against geometry
 * around the portal plane.
 *
 * Which end wins depends on the engine's depth function, so the direction is
 * read from GL_DEPTH_FUNC at each hand draw: a LESS/LEQUAL test puts the slice
 * at the bottom [0, 5e-4], a GREATER/GEQUAL test at the top [1-5e-4, 1].
 *
 * Any throw disarms the bracket for the session; the depth range is reset to
 * [0,1] whenever the bracket is released.
 * A/B: -PdisableHandSeamDepthBracket (this file inert), -PhandBracketLegacyLequal
 * (fixed bottom remap).
 */
public final class IrisHandSeamDepthBracket {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Camera-to-portal distance (blocks) within which the bracket arms. */
    private static final double WINDOW = 0.35;
    /** Width of the winning depth slice, in depth-range units. */
    private static final double WIN_HI = 0.0005;

    /** Last direction measured at a hand draw; used for the range applied at begin(). */
    private static boolean handDepthIsGreaterFamily = true;

    /** One-way latch: the first throw kills the fix for the session. */
    private static boolean disarmed = false;

    /** True between begin() and end() iff the window was armed. */
    private static boolean armed = false;
    /** One-shot announcement guard. */
    private static boolean announced = false;

    private IrisHandSeamDepthBracket() {
    }

    /** True only while the hand is actively being winning-sliced for a crossing frame. */
    public static boolean isArmedNow() {
        return armed;
    }

    /** Status line for the debug probe. */
    public static String statusForProbe() {
        // The armed state is not reported here; isArmedNow() gives it.
        return "lever=" + (IPGlobal.HAND_SEAM_DEPTH_BRACKET_DISABLED_LEVER ? "DISABLED" : "on")
            + " disarmedForSession=" + disarmed;
    }

    /** Arms the bracket when the camera is near a non-mirror portal with shaders on. */
    public static void begin() {
        if (disarmed || IPGlobal.HAND_SEAM_DEPTH_BRACKET_DISABLED_LEVER) {
            return;
        }
        // Clearing armed and restoring [0,1] first means a missed end() cannot carry the old slice
        // into a frame that no longer arms.
        if (armed) {
            // Defensive: a leaked begin re-asserts neutral before the new window.
            armed = false;
            try {
                GL11.glDepthRange(0.0, 1.0);
            } catch (Throwable ignored) {
            }
        }
        try {
            // This return comes after any leaked state was cleared, so nested contexts always see
            // the full range.
            if (PortalRendering.isRendering()) {
                return; // Nested render context, not the player camera.
            }
            // Shaders disabled: nothing to bracket.
            if (!IrisInterface.invoker.isShaders()) {
                return;
            }
            var mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) {
                return;
            }
            Vec3 cam = CHelper.getCurrentCameraPos();
            // Candidates are gathered in a wider radius, then tested by the
            // distance to the nearest point in the portal. Mirrors excluded.
            List<Portal> near = McHelper.getEntitiesNearby(mc.player, Portal.class, 2.0);
            boolean inWindow = false;
            for (Portal portal : near) {
                if (portal instanceof Mirror) {
                    continue;
                }
                try {
                    // A throw from one portal only skips that portal; it does not disarm the
                    // bracket.
                    if (portal.getDistanceToNearestPointInPortal(cam) < WINDOW) {
                        inWindow = true;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            // No window means armed stays false, so end() and onHandDrawSetup() do nothing this
            // frame.
            if (!inWindow) {
                return; // The common case: no state touched.
            }
            // The legacy lever always takes the bottom slice. Otherwise this uses the last
            // measured direction, which is the top end until a hand draw has measured one.
            applyRange(IPGlobal.HAND_BRACKET_LEGACY_LEQUAL_LEVER ? false : handDepthIsGreaterFamily);
            armed = true;
            if (!announced) {
                announced = true;
                LOGGER.info("[Fwip portals] IS5-HAND depth bracket ARMED (once-only): while the "
                    + "camera is within {} of a crossable portal, iris's hand passes draw in a {}-wide "
                    + "slice at the WINNING end of the depth range — which end is read from "
                    + "GL_DEPTH_FUNC at each hand draw (26.2 measured LEQUAL, 26.3 measures GEQUAL). A/B: "
                    + "-PdisableHandSeamDepthBracket; -PhandBracketLegacyLequal forces the fixed 26.2 remap.",
                    WINDOW, WIN_HI);
            }
        } catch (Throwable t) {
            disarm("[Fwip portals] IS5-HAND depth bracket threw — DISARMED for this session "
                + "(hand rendering unaffected beyond losing the fix)", t);
        }
    }

    /**
     * Puts the depth range on the winning slice: the top end for a
     * GREATER-family depth test, the bottom end for a LESS-family one.
     */
    private static void applyRange(boolean winningIsTop) {
        if (winningIsTop) {
            // With WIN_HI = 0.0005, this is [0.9995, 1.0].
            GL11.glDepthRange(1.0 - WIN_HI, 1.0);
        } else {
            GL11.glDepthRange(0.0, WIN_HI);
        }
    }

    /**
     * Runs at the hand's draw setup: reads the depth function the draw will
     * actually use and moves the slice to the winning end for it.
     */
    public static void onHandDrawSetup() {
        // Under the legacy lever, the bottom slice applied at begin() stays fixed and
        // GL_DEPTH_FUNC is never read.
        if (!armed || disarmed || IPGlobal.HAND_BRACKET_LEGACY_LEQUAL_LEVER) {
            return;
        }
        try {
            int func = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            boolean winningIsTop;
            if (func == GL11.GL_GREATER || func == GL11.GL_GEQUAL) {
                winningIsTop = true;
            } else if (func == GL11.GL_LESS || func == GL11.GL_LEQUAL) {
                winningIsTop = false;
            } else {
                // The range set at begin() stays in place, and the stored direction is unchanged.
                return; // EQUAL/ALWAYS/NEVER etc.: no ordering test the slice can win.
            }
            // Kept so the next begin() starts on the end measured here, before its own hand draw
            // measures again.
            handDepthIsGreaterFamily = winningIsTop;
            applyRange(winningIsTop);
            if (!directionAnnounced) {
                directionAnnounced = true;
                LOGGER.info("[Fwip portals] IS5-HAND depth bracket DIRECTION (once-only, measured at "
                    + "the hand draw): GL_DEPTH_FUNC=0x{} -> hand remapped to the {} of the depth "
                    + "range for crossing-window frames.",
                    Integer.toHexString(func),
                    winningIsTop ? "TOP [1-5.0E-4, 1]" : "BOTTOM [0, 5.0E-4]");
            }
        } catch (Throwable t) {
            disarm("[Fwip portals] IS5-HAND depth bracket (per-draw direction) threw — DISARMED for this session "
                + "(hand rendering unaffected beyond losing the fix)", t);
        }
    }

    /** Restores the full depth range if armed. Safe to call unarmed. */
    public static void end() {
        if (!armed) {
            return;
        }
        // Cleared before the GL call, so a throwing restore still leaves the bracket unarmed.
        armed = false;
        try {
            GL11.glDepthRange(0.0, 1.0);
        } catch (Throwable t) {
            // This sets the latch directly rather than calling disarm(), which would retry the
            // same glDepthRange call.
            disarmed = true;
            LOGGER.warn("[Fwip portals] IS5-HAND depth bracket restore threw — DISARMED for this session", t);
        }
    }

    private static boolean directionAnnounced = false;

    private static void disarm(String message, Throwable t) {
        disarmed = true;
        // The range is reset before armed is cleared. A failing reset is ignored so that the latch
        // and the log still happen.
        try {
            GL11.glDepthRange(0.0, 1.0);
        } catch (Throwable ignored) {
        }
        armed = false;
        LOGGER.warn(message, t);
    }
}
