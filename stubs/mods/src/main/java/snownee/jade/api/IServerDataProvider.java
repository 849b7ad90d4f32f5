// Stand-in for Jade's IServerDataProvider: only what this mod calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** Writes, on the server, the data a tooltip shows for a target. */
public interface IServerDataProvider<T> {
    void appendServerData(CompoundTag data, T accessor);

    boolean shouldRequestData(T accessor);

    Identifier getUid();
}
