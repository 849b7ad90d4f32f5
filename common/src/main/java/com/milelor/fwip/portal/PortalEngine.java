package com.milelor.fwip.portal;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.portal.ip.IPModMain;
import com.milelor.fwip.portal.ip.chunk_loading.ImmPtlChunkTickets;
import com.milelor.fwip.portal.ip.miscellaneous.GcMonitor;
import com.milelor.fwip.portal.misc.ImplRemoteProcedureCall;
import com.milelor.fwip.portal.misc.MiscNetworking;
import com.milelor.fwip.portal.misc.dimension.DimensionIntId;
import com.milelor.fwip.portal.sp.platform.Platform;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.TicketType;

/**
 * The portals feature: real windows that show another place, using ImmPtl to render. This is where
 * portals start.
 */
public final class PortalEngine {
	private PortalEngine() {}

	/**
	 * Ticket type for chunks seen through portals; creating it also hands it to
	 * {@link ImmPtlChunkTickets}.
	 */
	public static final RegistryEntry<TicketType, TicketType> VIEW_TICKET = Reg.of(
			Registries.TICKET_TYPE, "portal_view",
			() -> ImmPtlChunkTickets.TICKET_TYPE = new TicketType(0L, 6));

	/** Idempotency guard for {@link #register}. */
	private static boolean registered;

	/** Touches the portal registry entries; safe to call more than once. */
	static void register() {
		if (registered) return;
		registered = true;
		// Reading both keys touches FwipPortal.TYPE and VIEW_TICKET, so their static fields are
		// created.
		Fwip.LOGGER.debug("Fwip: real portals registered ({}, {})", FwipPortal.TYPE.key(), VIEW_TICKET.key());
	}

	/**
	 * Starts the portal engine once: networking, dimension ids, the engine itself, and the per-tick
	 * hooks.
	 */
	static synchronized void initCommon() {
		// Synchronized with a once-flag, so concurrent callers get a single run. The flag is set
		// before the init calls, so a step that throws is not retried.
		if (commonDone) return;
		commonDone = true;
		ImplRemoteProcedureCall.init();
		MiscNetworking.init();
		DimensionIntId.init();
		IPModMain.init();
		// Both run at the end of every server tick.
		Platform.get().onServerTickEnd(GcMonitor::onServerTickEnd);
		// The sync costs little when nothing changed, because it compares a snapshot before
		// writing.
		Platform.get().onServerTickEnd(
				server -> com.milelor.fwip.portal.PortalConfig.sync());
	}

	/** Whether {@link #initCommon} has run. */
	public static boolean started() {
		return commonDone;
	}
	/**
	 * Set only by initCommon and never cleared.
	 */
	private static boolean commonDone;
}
