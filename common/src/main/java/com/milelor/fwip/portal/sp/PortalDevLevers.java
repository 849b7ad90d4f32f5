/*
 * Static switches read from JVM system properties once at class initialization; each is true only
 * if its property equals "true", ignoring case, so setting a property later has no effect.
 */
package com.milelor.fwip.portal.sp;

public final class PortalDevLevers {

    /**
     * Private constructor prevents instantiation; only the static flags are used.
     */
    private PortalDevLevers() {
    }

    public static final boolean DISABLE_CROSS_DIM_POSITION_CODEC_SYNC =
            Boolean.getBoolean("fwip.portal.disableCrossDimPositionCodecSync");

    public static final boolean DISABLE_CROSS_PORTAL_ENTITY_HIT =
            Boolean.getBoolean("fwip.portal.disableCrossPortalEntityHit");

    public static final boolean DISABLE_PARTICLE_SINGLE_TICK =
            Boolean.getBoolean("fwip.portal.disableParticleSingleTick");

    public static final boolean DISABLE_SAME_DIM_REMESH =
            Boolean.getBoolean("fwip.portal.disableSameDimRemesh");

    public static final boolean DISABLE_SEAM_VEHICLE_ATTACH =
            Boolean.getBoolean("fwip.portal.disableSeamVehicleAttach");
}
