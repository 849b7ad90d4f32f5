// Stand-in for Minecraft's PacketType: only what this mod calls.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

/** Which packet this is, and which way it travels. */
public record PacketType<T extends Packet<?>>(PacketFlow flow, Identifier id) {
    @Override
    public String toString() {
        return flow.name().toLowerCase(java.util.Locale.ROOT) + "/" + id;
    }
}
