/*
 * Declares one method that hands a SodiumRenderingContext to the implementing render section
 * manager.
 */
package com.milelor.fwip.portal.ip.compat.sodium_compatibility;

public interface IESodiumRenderSectionManager {
    void ip_swapContext(SodiumRenderingContext context);
}
