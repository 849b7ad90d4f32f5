// Stand-in for Trinkets's TrinketsApi: only what this mod calls.
package eu.pb4.trinkets.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** The trinket attachments of players; a player without one has no trinket slots. */
public final class TrinketsApi {
    private static final Map<Player, TrinketAttachment> ATTACHMENTS = new WeakHashMap<>();

    private TrinketsApi() {
    }

    public static @Nullable TrinketAttachment getAttachment(Player entity) {
        return ATTACHMENTS.get(entity);
    }

    public static void setAttachment(Player entity, TrinketAttachment attachment) {
        ATTACHMENTS.put(entity, attachment);
    }
}
