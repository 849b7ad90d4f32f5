package com.milelor.fwip.portal.ip;

import com.milelor.fwip.portal.ip.compat.ExperimentalCompatGate;
import com.milelor.fwip.portal.ip.compat.iris_compatibility.IrisInterface;
import com.milelor.fwip.portal.ip.platform_specific.IPConfig;
import com.milelor.fwip.portal.misc.my_util.Signal;

/**
 * The engine's global settings, levers and counters.
 *
 * <p>Plain on the rendering side: no portal renderer is rebuilt, so the render switches and counters here are
 * only the state the remaining callers read and bump.
 */
public final class IPGlobal {
    private IPGlobal() {
    }

    public enum RenderMode { normal, compatibility, none }

    /** Fired once per client tick, before the frame (there is no frame hook without a renderer). */
    public static final Signal PRE_GAME_RENDER_EVENT = new Signal();
    /** Fired at the end of every client tick. */
    public static final Signal POST_CLIENT_TICK_EVENT = new Signal();

    /** Largest radius, in chunks, loaded around a portal's far side. */
    public static int indirectLoadingRadiusCap = 8;
    public static RenderMode renderMode = RenderMode.normal;

    public static boolean HAND_SEAM_DEPTH_BRACKET_DISABLED_LEVER = Boolean.getBoolean("fwip.portal.disableHandSeamDepthBracket");
    public static boolean HAND_BRACKET_LEGACY_LEQUAL_LEVER = Boolean.getBoolean("fwip.portal.handBracketLegacyLequal");
    public static boolean SODIUM_SCOPED_LIST_CLEAR_DISABLED_LEVER = Boolean.getBoolean("fwip.portal.disableSodiumScopedListClear");
    public static boolean SODIUM_ARENA_BATCH_CLEAR_DISABLED_LEVER = Boolean.getBoolean("fwip.portal.disableSodiumArenaBatchClear");

    public static long portalBatchIsolationRedirectCount;
    public static long shadowScopeClipArmedUploadCount;
    public static long shadowScopeClipSuppressedCount;
    public static long sodiumArenaLayerBatchesClearedCount;
    public static long sodiumArenaLayerBatchesLeftStaleCount;
    public static long sodiumOtherScopeLayerBatchesSparedCount;
    public static long sodiumOtherScopeLayerBatchesWipedCount;
    public static long sourceParticleCullCount;

    /** Portal passes keep their own batches while portals are drawn with the shader compatibility path on. */
    public static boolean isPortalBatchIsolationActive() {
        return renderMode != RenderMode.none && ExperimentalCompatGate.ENABLE_SODIUM_IRIS_COMPAT;
    }

    /** The shadow pass keeps its own scope while isolation is on and shaders are in use. */
    public static boolean isShadowScopeIsolationActive() {
        return isPortalBatchIsolationActive() && IrisInterface.invoker.isShaders();
    }

    public static boolean isShadowScopeClipFixActive() {
        return isShadowScopeIsolationActive();
    }

    /** Particles behind a portal are culled whenever portals are drawn. */
    public static boolean isSourceParticleCullActive() {
        return renderMode != RenderMode.none;
    }

    /** Takes the settings from the config. */
    public static void applyConfig(IPConfig config) {
        indirectLoadingRadiusCap = config.indirectLoadingRadiusCap;
        renderMode = !config.fwipShowFarSides || ExperimentalCompatGate.forcePortalRenderingOffThisSession
                ? RenderMode.none
                : config.compatibilityRenderMode ? RenderMode.compatibility : RenderMode.normal;
    }
}
