package com.milelor.fwip.portal.ip.compat.sodium_compatibility;

/**
 * Clears the batch storage kept for portal layers.
 */
public interface IPPortalLayerBatchClearable {
	void ip_clearPortalLayerBatches();
}
