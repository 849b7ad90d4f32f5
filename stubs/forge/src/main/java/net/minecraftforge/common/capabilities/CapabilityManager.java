// Stand-in for Forge's CapabilityManager: only what this mod calls.
package net.minecraftforge.common.capabilities;

public class CapabilityManager {
}
