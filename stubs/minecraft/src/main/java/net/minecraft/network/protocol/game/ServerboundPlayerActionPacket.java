// Stand-in for Minecraft's ServerboundPlayerActionPacket: what the client sends when the use key is let go.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Something the player did with a block or its hands; here, letting go of the item in use. */
public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) implements ServerGamePacket {
    public enum Action {
        RELEASE_USE_ITEM
    }
}
