package com.milelor.fwip.portal.ip.chunk_loading;

import net.minecraft.server.level.TicketType;

/**
 * The chunk ticket the engine holds on chunks that players see through portals. The type is registered by the
 * portal feature, which stores it here.
 */
public final class ImmPtlChunkTickets {
    private ImmPtlChunkTickets() {
    }

    /** Set when the ticket type is registered; null before. */
    public static TicketType TICKET_TYPE;
}
