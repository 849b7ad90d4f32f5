// Stand-in for Minecraft's ConfigurationTask: only what this mod calls.
package net.minecraft.server.network;

public interface ConfigurationTask {
    public class Type {
    }
}
