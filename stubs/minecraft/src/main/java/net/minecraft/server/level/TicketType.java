// Stand-in for Minecraft's TicketType: only what this mod calls.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0 = until removed) and the flags it carries. */
public class TicketType {
    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public long timeout() {
        return timeout;
    }

    public int flags() {
        return flags;
    }
}
