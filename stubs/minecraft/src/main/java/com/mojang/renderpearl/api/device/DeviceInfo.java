// Stand-in for Mojang's DeviceInfo: only what this mod calls.
package com.mojang.renderpearl.api.device;

/** What the device reports about itself. */
public class DeviceInfo {
    private final boolean zZeroToOne;

    public DeviceInfo(boolean zZeroToOne) {
        this.zZeroToOne = zZeroToOne;
    }

    /** Whether clip-space depth runs 0..1 (otherwise -1..1). */
    public boolean isZZeroToOne() {
        return this.zZeroToOne;
    }
}
