package com.milelor.fwip.portal;

/**
 * Marker interface for an object that owns a portal.
 */
public interface PortalOwner {
}
