// Stand-in for WTHIT's IDataReader: only what this mod calls.
package mcp.mobius.waila.api;

import net.minecraft.nbt.CompoundTag;

/** The data the server sent for a target. */
public final class IDataReader {
    private final CompoundTag raw;

    public IDataReader(CompoundTag raw) {
        this.raw = raw;
    }

    public CompoundTag raw() {
        return raw;
    }
}
