package com.milelor.fwip.portal.ip.miscellaneous;

/**
 * Plain: no renderer is rebuilt, so nothing measures frame times. The level only drops to {@code bad} while
 * {@link GcMonitor} sees memory low on the client.
 */
public final class ClientPerformanceMonitor {
    public enum PerformanceLevel { bad, medium, good }

    public static PerformanceLevel level = PerformanceLevel.good;

    private ClientPerformanceMonitor() {
    }
}
