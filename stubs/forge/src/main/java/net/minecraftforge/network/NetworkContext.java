// Stand-in for Forge's NetworkContext: only what this mod calls.
package net.minecraftforge.network;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;

/** What Forge knows about one connection: the channels the other side announced. */
public final class NetworkContext {
    private static final Map<Connection, NetworkContext> CONTEXTS = new WeakHashMap<>();

    private final Set<Identifier> remoteChannels = Collections.synchronizedSet(new HashSet<>());

    private NetworkContext() {}

    public static synchronized NetworkContext get(Connection connection) {
        return CONTEXTS.computeIfAbsent(connection, c -> new NetworkContext());
    }

    /** The channels the other side announced; filled while the connection is set up. */
    public Set<Identifier> getRemoteChannels() {
        return remoteChannels;
    }
}
