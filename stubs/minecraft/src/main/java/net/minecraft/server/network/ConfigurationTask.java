// Stand-in for Minecraft's ConfigurationTask: only what this mod calls.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/** One step of a connection's configuration phase, run until it finishes. */
public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    /** True once the task is done. */
    default boolean tick() {
        return false;
    }

    Type type();

    /** The kind of task, by name. */
    record Type(String id) {
    }
}
