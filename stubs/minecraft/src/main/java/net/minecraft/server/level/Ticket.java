// Stand-in for Minecraft's Ticket: only what this mod calls.
package net.minecraft.server.level;

/** A reason to keep chunks loaded: its type, how far around its chunk it reaches, and when it runs out. */
public class Ticket {
    private final TicketType type;
    private final int radius;
    private final long expiresAt;

    public Ticket(TicketType type, int radius, long expiresAt) {
        this.type = type;
        this.radius = radius;
        this.expiresAt = expiresAt;
    }

    public TicketType getType() {
        return type;
    }

    public int radius() {
        return radius;
    }

    public long expiresAt() {
        return expiresAt;
    }

    @Override
    public String toString() {
        return "Ticket[" + type + " r" + radius + "]";
    }
}
