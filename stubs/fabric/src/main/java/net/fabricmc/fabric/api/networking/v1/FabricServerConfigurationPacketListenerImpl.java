// Stand-in for Fabric API's FabricServerConfigurationPacketListenerImpl: only what this mod calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.server.network.ConfigurationTask;

/** What Fabric adds to the server's configuration packet listener: queueing and completing configuration tasks. */
public interface FabricServerConfigurationPacketListenerImpl {
    void addTask(ConfigurationTask task);

    void completeTask(ConfigurationTask.Type key);
}
