// Stand-in for Forge's LogicalSidedProvider: only what this mod calls.
package net.minecraftforge.common.util;

import net.minecraft.network.PacketProcessor;

import org.jspecify.annotations.Nullable;

/** One value per logical side (client, server), set by the launcher as each side starts. */
public final class LogicalSidedProvider<T> {
    /** Each side's packet processor, which runs tasks on that side's main thread. */
    public static final LogicalSidedProvider<PacketProcessor> PACKETS = new LogicalSidedProvider<>();

    private volatile @Nullable T client;
    private volatile @Nullable T server;

    private LogicalSidedProvider() {}

    public T get(boolean clientSide) {
        T value = clientSide ? client : server;
        if (value == null) {
            throw new IllegalStateException("Nothing set for the " + (clientSide ? "client" : "server") + " side");
        }
        return value;
    }

    public void set(boolean clientSide, T value) {
        if (clientSide) {
            client = value;
        } else {
            server = value;
        }
    }
}
