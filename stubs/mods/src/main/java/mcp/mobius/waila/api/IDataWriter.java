// Stand-in for WTHIT's IDataWriter: only what this mod calls.
package mcp.mobius.waila.api;

import net.minecraft.nbt.CompoundTag;

/** The data written on the server for a target, sent along to the client. */
public final class IDataWriter {
    private final CompoundTag raw = new CompoundTag();

    public CompoundTag raw() {
        return raw;
    }
}
