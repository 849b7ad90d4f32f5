// Stand-in for Forge's ServerLifecycleHooks: only what this mod calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
