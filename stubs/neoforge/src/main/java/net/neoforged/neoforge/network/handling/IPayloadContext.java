// Stand-in for NeoForge's IPayloadContext: only what this mod calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Where a received payload came from. */
public interface IPayloadContext {
    /** The player on this side of the connection: the sender on the server, the local player on the client. */
    Player player();
}
