package com.milelor.fwip.portal.ip.compat.sodium_compatibility;

public interface IPSodiumOuterReprepare {
	/**
	 * Prepares again when the last preparation was made for a layer other than {@code layerIndexToPrepareFor}.
	 */
	void ip_reprepareIfPreparedByAnotherLayer(int layerIndexToPrepareFor);
}
