// Stand-in for Minecraft's TicketStorage: only what this mod calls.
package net.minecraft.world.level;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** The chunk tickets of a level, by packed chunk position (kept for the session, not saved). */
public class TicketStorage extends SavedData {
    public static final SavedDataType<TicketStorage> TYPE = new SavedDataType<>(Identifier.withDefaultNamespace("chunks"),
            TicketStorage::new, MapCodec.unit(TicketStorage::new).codec(), null);

    private final Map<Long, List<Ticket>> tickets = new HashMap<>();

    public List<Ticket> getTickets(long chunkPos) {
        return tickets.getOrDefault(chunkPos, List.of());
    }

    public void addTicket(long chunkPos, Ticket ticket) {
        tickets.computeIfAbsent(chunkPos, k -> new ArrayList<>()).add(ticket);
        setDirty();
    }

    /** Takes out the tickets the filter picks; returns whether any went. */
    public boolean removeTickets(long chunkPos, java.util.function.Predicate<Ticket> filter) {
        List<Ticket> list = tickets.get(chunkPos);
        if (list == null || !list.removeIf(filter)) {
            return false;
        }
        if (list.isEmpty()) {
            tickets.remove(chunkPos);
        }
        setDirty();
        return true;
    }

    /** Drops the tickets whose time has come. */
    public void purgeExpired(long gameTime) {
        tickets.values().forEach(list -> list.removeIf(t -> t.expiresAt() <= gameTime));
        tickets.values().removeIf(List::isEmpty);
    }

    public List<Ticket> all() {
        List<Ticket> out = new ArrayList<>();
        tickets.values().forEach(out::addAll);
        return out;
    }
}
