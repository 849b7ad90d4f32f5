package com.milelor.fwip.portal;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.TicketType;

/**
 * Registry contents of the portal feature.
 */
public final class PortalContent {
	private PortalContent() {
	}

	/** Chunk ticket type for chunks kept loaded by portals. */
	public static final RegistryEntry<TicketType, TicketType> TICKET = Reg.of(Registries.TICKET_TYPE,
			"portal",
			() -> new TicketType(60, 14));

	/**
	 * Empty on purpose: calling it loads the class, which runs TICKET's static initializer.
	 */
	static void init() {
	}
}
