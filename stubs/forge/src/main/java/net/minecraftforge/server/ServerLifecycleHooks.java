// Stand-in for Forge's ServerLifecycleHooks: only what this mod calls.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/** The server that is running, if any; the launcher sets it as the server starts and clears it when it stops. */
public final class ServerLifecycleHooks {
    private static volatile @Nullable MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static @Nullable MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void setCurrentServer(@Nullable MinecraftServer server) {
        currentServer = server;
    }
}
