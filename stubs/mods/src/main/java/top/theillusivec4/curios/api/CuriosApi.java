// Stand-in for Curios's CuriosApi: only what this mod calls.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** The curio inventories of players; a player without one has no curio slots. */
public final class CuriosApi {
    private static final Map<Player, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static @Nullable ICuriosItemHandler getCuriosInventoryOrNull(Player player) {
        return INVENTORIES.get(player);
    }

    public static void setCuriosInventory(Player player, ICuriosItemHandler inventory) {
        INVENTORIES.put(player, inventory);
    }
}
