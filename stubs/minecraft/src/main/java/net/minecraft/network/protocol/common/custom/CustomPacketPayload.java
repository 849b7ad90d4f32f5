// Stand-in for Minecraft's CustomPacketPayload: only what this mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's own message, carried in a custom payload packet. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The payload's id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
